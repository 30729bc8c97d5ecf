// Stand-in for lutung's com.microtripit.mandrillapp.lutung.view.MandrillMessageStatus: what the mail API
// says about each recipient of a sent message.
package com.microtripit.mandrillapp.lutung.view;

import com.google.gson.annotations.SerializedName;

public class MandrillMessageStatus {
    public String email;
    public String status;
    @SerializedName("_id")
    public String id;
}
