package model;

/**
 * A company whose details head the documents (JSON in Settings.data_company_info and the
 * Company table; see SyncHelper.companyToJson).
 */
public class CompanyInfo {
    /** "company_id" */
    public String companyId;
    /** "logo_id": the logo picture's id (Image/photos/&lt;id&gt;.jpg). */
    public String logoId;
    /** Company table column "logo". */
    public String logo;
    public String name;
    /** "tax_name": the label printed before the tax number. */
    public String taxName;
    /** "tax_id": the company's tax number. */
    public String taxId;
    /** "address0".."address2": the three address lines. */
    public String address0;
    public String address1;
    public String address2;
    public String phone;
    public String fax;
    public String email;
    public String website;
    /** "setup": the company details were filled in once. */
    public boolean setup;

    public String getAddress0() {
        return address0;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getLogoId() {
        return logoId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getTaxName() {
        return taxName;
    }

    public String getWebsite() {
        return website;
    }
}
