/*
 * Supplies the shared colour palette and small factories that build styled views and layout
 * parameters in code. Every size argument is in dp and goes through dp() with the host's screen
 * density, so callers pass device-independent numbers and get pixels back. Views come back
 * unattached, and the LayoutParams helpers are meant to be passed alongside them to addView;
 * card() is the exception and carries its own parameters.
 */
package lu.md.keybridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Outils d'interface : palette, cartes, boutons, unités DIP. */
final class Ui {

    /**
     * Palette shared across screens; Color.rgb packs each value as a fully opaque ARGB int.
     */
    static final int PRIMARY = Color.rgb(117, 160, 192);
    static final int SECONDARY = Color.rgb(88, 98, 116);
    static final int LIGHT = Color.rgb(215, 229, 242);
    static final int BACKGROUND = Color.rgb(241, 243, 246);
    static final int SUCCESS = Color.rgb(24, 134, 75);
    static final int WARNING = Color.rgb(214, 132, 20);
    static final int DANGER = Color.rgb(192, 57, 43);
    static final int BORDER = Color.rgb(205, 216, 227);

    private Ui() {}

    /**
     * Multiplies by the display density and rounds to the nearest pixel. With density 2.75, 12dp
     * gives 33px, and 13dp gives 35.75, which rounds to 36px.
     */
    static int dp(Activity host, int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Plain horizontal container; children added with weighted() or cell() share its width
     * equally.
     */
    static LinearLayout row(Activity host) {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Sets its own LayoutParams, so a plain addView(card) keeps full width, wrapped height and the
     * 9dp gap below each card.
     */
    static LinearLayout card(Activity host) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(host, 13), dp(host, 12), dp(host, 13), dp(host, 12));
        card.setBackground(rounded(host, Color.WHITE, Color.rgb(224, 228, 233), 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(host, 9);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * setTextSize with a bare number treats it as scaled pixels, so sp follows the user's font
     * size setting.
     */
    static TextView text(Activity host, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Secondary-coloured 14sp paragraph with 8dp of space above and 12dp below; a later setPadding
     * call by the caller replaces this spacing entirely.
     */
    static TextView info(Activity host, String value) {
        TextView view = text(host, value, 14, SECONDARY, false);
        view.setPadding(0, dp(host, 8), 0, dp(host, 12));
        return view;
    }

    /**
     * primary selects the filled style, with white text on PRIMARY and a matching border;
     * otherwise the text is SECONDARY on LIGHT with a separate border colour.
     */
    static Button button(Activity host, String label, boolean primary,
                         View.OnClickListener listener) {
        Button button = new Button(host);
        button.setText(label);
        button.setTextSize(14);
        // Keeps labels in the case they are given rather than the button's default text transform.
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : SECONDARY);
        button.setBackground(rounded(host, primary ? PRIMARY : LIGHT, primary ? PRIMARY : Color.rgb(185, 207, 225), 11));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Width 0 with weight 1 makes every child added this way take an equal share of the row; two
     * buttons each get half the width minus their 3dp side margins.
     */
    static LinearLayout.LayoutParams weighted(Activity host) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(host, 50), 1);
        params.setMargins(dp(host, 3), dp(host, 4), dp(host, 3), dp(host, 4));
        return params;
    }

    /**
     * radius is in dp, and the border is always 1dp wide.
     */
    static GradientDrawable rounded(Activity host, int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(host, radius));
        drawable.setStroke(dp(host, 1), stroke);
        return drawable;
    }

    /**
     * No density is involved, because the oval simply takes the bounds of the view it is set on.
     */
    static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /** Bouton « icône au-dessus du libellé ». */
    static LinearLayout iconButton(Activity host, int iconRes, String label,
                                   View.OnClickListener listener) {
        // A vertical LinearLayout made clickable and focusable acts as the button, and the label
        // doubles as its content description for accessibility services.
        LinearLayout button = new LinearLayout(host);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(rounded(host, Color.WHITE, BORDER, 12));
        button.setPadding(0, dp(host, 6), 0, dp(host, 5));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        button.setContentDescription(label);
        ImageView icon = new ImageView(host);
        icon.setImageResource(iconRes);
        // The icon is tinted SECONDARY whatever colours the drawable has.
        icon.setColorFilter(SECONDARY);
        button.addView(icon, new LinearLayout.LayoutParams(dp(host, 22), dp(host, 22)));
        TextView text = text(host, label, 11, SECONDARY, false);
        text.setGravity(Gravity.CENTER);
        // Single line keeps long labels from wrapping inside narrow cells.
        text.setSingleLine(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(host, 2);
        button.addView(text, params);
        return button;
    }

    /**
     * Like weighted(), but the caller chooses the height and there are no vertical margins, for
     * rows of equal cells.
     */
    static LinearLayout.LayoutParams cell(Activity host, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(host, height), 1);
        params.setMargins(dp(host, 3), 0, dp(host, 3), 0);
        return params;
    }

    static TextView section(Activity host, String title) {
        TextView view = text(host, title, 16, Color.rgb(32, 37, 40), true);
        view.setPadding(0, dp(host, 14), 0, dp(host, 6));
        return view;
    }

    /**
     * Full width; the caller gives a fixed height in dp, and a 6dp gap is placed above.
     */
    static LinearLayout.LayoutParams fullWidth(Activity host, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(host, height));
        params.topMargin = dp(host, 6);
        return params;
    }

    static void toast(Activity host, String value) {
        Toast.makeText(host, value, Toast.LENGTH_SHORT).show();
    }
}
