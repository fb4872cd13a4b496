/*
 * Shares an app context and a typeface as static state between the font and toast helpers, and
 * turns Persian text into joined presentation forms. init must run before setFont, which loads the
 * typeface from assets and applies it to every TextView under the activity's content view.
 * makeToast then uses that typeface. reshape looks up each character in FORMS and picks its form
 * from whether its neighbours join.
 */
package ir.talrania.appbook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public final class UiUtils {
    /**
     * Set only by init. setFont reads assets through it, so init has to come first.
     */
    private static Context context;
    private static Typeface typeface;

    // Each Persian letter: the letter, then its isolated, final, initial and medial forms;
    // a letter that joins only to the right has the first two.
    private static final String[] FORMS = {
        "\u0622\uFE81\uFE82", "\u0627\uFE8D\uFE8E", "\u0628\uFE8F\uFE90\uFE91\uFE92",
        "\u067E\uFB56\uFB57\uFB58\uFB59", "\u062A\uFE95\uFE96\uFE97\uFE98", "\u062B\uFE99\uFE9A\uFE9B\uFE9C",
        "\u062C\uFE9D\uFE9E\uFE9F\uFEA0", "\u0686\uFB7A\uFB7B\uFB7C\uFB7D", "\u062D\uFEA1\uFEA2\uFEA3\uFEA4",
        "\u062E\uFEA5\uFEA6\uFEA7\uFEA8", "\u062F\uFEA9\uFEAA", "\u0630\uFEAB\uFEAC", "\u0631\uFEAD\uFEAE",
        "\u0632\uFEAF\uFEB0", "\u0698\uFB8A\uFB8B", "\u0633\uFEB1\uFEB2\uFEB3\uFEB4",
        "\u0634\uFEB5\uFEB6\uFEB7\uFEB8", "\u0635\uFEB9\uFEBA\uFEBB\uFEBC", "\u0636\uFEBD\uFEBE\uFEBF\uFEC0",
        "\u0637\uFEC1\uFEC2\uFEC3\uFEC4", "\u0638\uFEC5\uFEC6\uFEC7\uFEC8", "\u0639\uFEC9\uFECA\uFECB\uFECC",
        "\u063A\uFECD\uFECE\uFECF\uFED0", "\u0641\uFED1\uFED2\uFED3\uFED4", "\u0642\uFED5\uFED6\uFED7\uFED8",
        "\u06A9\uFB8E\uFB8F\uFB90\uFB91", "\u06AF\uFB92\uFB93\uFB94\uFB95", "\u0644\uFEDD\uFEDE\uFEDF\uFEE0",
        "\u0645\uFEE1\uFEE2\uFEE3\uFEE4", "\u0646\uFEE5\uFEE6\uFEE7\uFEE8", "\u0648\uFEED\uFEEE",
        "\u0647\uFEE9\uFEEA\uFEEB\uFEEC", "\u06CC\uFBFC\uFBFD\uFBFE\uFBFF", "\u0626\uFE89\uFE8A\uFE8B\uFE8C",
    };

    public static void init(final Context ctx, final SharedPreferences prefs) {
        context = ctx;
    }

    public static void setFont(final Activity activity, final String font) {
        typeface = Typeface.createFromAsset(context.getAssets(), font);
        applyFont(activity.findViewById(android.R.id.content));
    }

    /**
     * Recurses depth first. Any TextView subclass, such as a Button, gets the font, and other leaf
     * views are left alone.
     */
    private static void applyFont(final View view) {
        if (view instanceof TextView) ((TextView) view).setTypeface(typeface);
        else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i));
        }
    }

    /**
     * Uses a custom TextView as the toast's view so it carries the loaded typeface. The toast is
     * shown here as well as returned, so callers need not call show.
     */
    public static Toast makeToast(final Context ctx, final String msg, final int duration) {
        final TextView text = new TextView(ctx);
        text.setText(msg);
        text.setTypeface(typeface);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xDD333333);
        text.setGravity(Gravity.CENTER);
        text.setPadding(24, 16, 24, 16);
        final Toast toast = new Toast(ctx);
        toast.setView(text);
        toast.setDuration(duration);
        toast.show();
        return toast;
    }

    /**
     * A linear scan keyed on each entry's first character. Null means the character has no shaped
     * forms, such as a space or a Latin letter.
     */
    private static String formsOf(final char letter) {
        for (final String forms : FORMS) {
            if (forms.charAt(0) == letter) return forms;
        }
        return null;
    }

    // Shapes Persian letters into the presentation form that joins them to their neighbours.
    public static String reshape(final String text) {
        final StringBuilder shaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final String forms = formsOf(text.charAt(i));
            if (forms == null) {
                shaped.append(text.charAt(i));
                continue;
            }
            // A letter joins backward only if the previous letter has all five forms, that is, it
            // can join to its left. A right-joining letter before it breaks the link.
            final String before = i > 0 ? formsOf(text.charAt(i - 1)) : null;
            final boolean joinsBefore = before != null && before.length() == 5;
            // Joining forward needs five forms here and any shaped letter next, even a
            // right-joining one.
            final boolean joinsAfter = forms.length() == 5 && i + 1 < text.length() && formsOf(text.charAt(i + 1)) != null;
            // With both sides joined it takes index 4 (medial), with only the previous side 2
            // (final), with only the next side 3 (initial), and with neither 1 (isolated). A
            // three-form letter never has joinsAfter set, so it only takes 1 or 2.
            shaped.append(forms.charAt(joinsAfter ? (joinsBefore ? 4 : 3) : (joinsBefore ? 2 : 1)));
        }
        return shaped.toString();
    }
}
