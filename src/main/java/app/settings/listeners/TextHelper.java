package app.settings.listeners;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.ui.settings.SetDiscountMarkupActivity;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;

/** Shared small helpers for strings and text views. */
public final class TextHelper {

    /** Returns the three parts joined together. */
    public static String concatThree(String part1, String part2, String part3) {
        // A null part shows up as the text "null", since Java string concatenation turns null into
        // that word.
        return part1 + part2 + part3;
    }

    /** Sets the text of {@code textView} from a string resource id. */
    public static void setTextFromResource(AddInvoiceActivityTab activity, int resId, TextView textView) {
        // The string is resolved through the activity's own getResources, so any override there
        // applies.
        textView.setText(activity.getResources().getString(resId));
    }

    /** Sets the text color of {@code textView} from a color resource id. */
    public static void setTextColorFromResource(SetDiscountMarkupActivity activity, int colorResId, TextView textView) {
        // Resources.getColor(int) resolves without a theme, so theme-dependent colors are not
        // resolved here.
        textView.setTextColor(activity.getResources().getColor(colorResId));
    }

    /** Appends the RecyclerView's exception label to {@code sb} and returns the full string. */
    public static String appendExceptionLabel(RecyclerView rv, StringBuilder sb) {
        sb.append(" ").append(rv).append(", adapter:").append(rv.getAdapter()).append(", layout:").append(rv.getLayoutManager()).append(", context:").append(rv.getContext());
        // The label stays appended in sb, so callers that reuse the builder see it too.
        return sb.toString();
    }
}
