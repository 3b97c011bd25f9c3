/*
 * Binds a settings screen rooted at a ScrollView that is already inflated, gathering eighteen
 * descendants: seven TextViews, nine LinearLayouts and two ImageViews. bind performs eighteen id
 * lookups in a fixed order and leaves at the first one that returns null, turning that id into a
 * resource name for a NullPointerException. When all succeed, it casts the root and hands every
 * view to a nineteen-argument constructor. The fields are public and final, so after binding a
 * caller reads them directly without further lookups. There is no inflate method, so the caller
 * owns inflation and passes the root in.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import world.letsgo.booster.android.R;

public final class SettingsBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Returned by getRoot typed as ScrollView. bind's final cast throws ClassCastException if the
     * root passed in is of any other class.
     */
    @NonNull
    public final ScrollView rootView;

    @NonNull
    public final TextView pageTitle;

    @NonNull
    public final LinearLayout themeSection;

    @NonNull
    public final LinearLayout languageSection;

    @NonNull
    public final LinearLayout displaySection;

    /**
     * One of the two ImageViews bound here. The other is fontScaleIcon, and both lookups cast to
     * ImageView.
     */
    @NonNull
    public final ImageView displayIcon;

    @NonNull
    public final LinearLayout fontScaleRow;

    @NonNull
    public final LinearLayout fontWeightRow;

    @NonNull
    public final LinearLayout fontWidthRow;

    @NonNull
    public final ImageView fontScaleIcon;

    @NonNull
    public final TextView fontScaleTitle;

    @NonNull
    public final TextView fontScaleSubtitle;

    @NonNull
    public final LinearLayout fontSizeSection;

    @NonNull
    public final TextView fontSizeValue;

    @NonNull
    public final LinearLayout lineHeightSection;

    @NonNull
    public final TextView lineHeightValue;

    @NonNull
    public final TextView letterSpacingValue;

    @NonNull
    public final LinearLayout fontWeightSection;

    @NonNull
    public final TextView fontWeightValue;

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // Tracks the current lookup's id across all eighteen steps. Its final value matters only
        // on failure.
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        // The lookup order follows the constructor's parameter order. When more than one view is
        // absent, only the first in this order is reported, for example R.id.e ahead of R.id.b0.
        id = R.id.e;
        TextView pageTitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (pageTitle == null) {
          break missingId;
        }

        // Sections are cast to LinearLayout. A different ViewGroup under R.id.b0 throws
        // ClassCastException, not the missing-view error.
        id = R.id.b0;
        LinearLayout themeSection = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (themeSection == null) {
          break missingId;
        }

        id = R.id.c0;
        LinearLayout languageSection = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (languageSection == null) {
          break missingId;
        }

        id = R.id.x0;
        LinearLayout displaySection = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (displaySection == null) {
          break missingId;
        }

        id = R.id.W0;
        ImageView displayIcon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (displayIcon == null) {
          break missingId;
        }

        // The three rows under R.id.a2, R.id.j2 and R.id.l2 are fetched one after another. A
        // failure at R.id.j2 means R.id.l2 and every later id are never searched.
        id = R.id.a2;
        LinearLayout fontScaleRow = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontScaleRow == null) {
          break missingId;
        }

        id = R.id.j2;
        LinearLayout fontWeightRow = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontWeightRow == null) {
          break missingId;
        }

        id = R.id.l2;
        LinearLayout fontWidthRow = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontWidthRow == null) {
          break missingId;
        }

        id = R.id.o2;
        ImageView fontScaleIcon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontScaleIcon == null) {
          break missingId;
        }

        id = R.id.p2;
        TextView fontScaleTitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontScaleTitle == null) {
          break missingId;
        }

        // Each lookup repeats the same steps: set id, find, check for null. A view added to this
        // binding needs its own block here, plus a field, a constructor parameter and an argument
        // in the return, all kept in the same order.
        id = R.id.w2;
        TextView fontScaleSubtitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontScaleSubtitle == null) {
          break missingId;
        }

        id = R.id.P2;
        LinearLayout fontSizeSection = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontSizeSection == null) {
          break missingId;
        }

        id = R.id.W2;
        TextView fontSizeValue = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontSizeValue == null) {
          break missingId;
        }

        id = R.id.b3;
        LinearLayout lineHeightSection = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (lineHeightSection == null) {
          break missingId;
        }

        id = R.id.i4;
        TextView lineHeightValue = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (lineHeightValue == null) {
          break missingId;
        }

        id = R.id.G4;
        TextView letterSpacingValue = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (letterSpacingValue == null) {
          break missingId;
        }

        id = R.id.N4;
        LinearLayout fontWeightSection = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontWeightSection == null) {
          break missingId;
        }

        id = R.id.S4;
        TextView fontWeightValue = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fontWeightValue == null) {
          break missingId;
        }

        // Arguments follow the field order. Nine LinearLayouts and seven TextViews share types, so
        // swapping two of them compiles and binds the wrong views to fields.
        return new SettingsBinding((ScrollView) rootView, pageTitle, themeSection, languageSection, displaySection,
            displayIcon, fontScaleRow, fontWeightRow, fontWidthRow, fontScaleIcon, fontScaleTitle, fontScaleSubtitle, fontSizeSection,
            fontSizeValue, lineHeightSection, lineHeightValue, letterSpacingValue, fontWeightSection,
            fontWeightValue);
        }
        // For example, if the view under R.id.W0 is absent, the four views before it are found, id
        // stays R.id.W0, and the exception names that id's resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public SettingsBinding(@NonNull ScrollView rootView, @NonNull TextView pageTitle,
            @NonNull LinearLayout themeSection, @NonNull LinearLayout languageSection,
            @NonNull LinearLayout displaySection, @NonNull ImageView displayIcon,
            @NonNull LinearLayout fontScaleRow, @NonNull LinearLayout fontWeightRow,
            @NonNull LinearLayout fontWidthRow, @NonNull ImageView fontScaleIcon,
            @NonNull TextView fontScaleTitle, @NonNull TextView fontScaleSubtitle,
            @NonNull LinearLayout fontSizeSection, @NonNull TextView fontSizeValue,
            @NonNull LinearLayout lineHeightSection, @NonNull TextView lineHeightValue,
            @NonNull TextView letterSpacingValue, @NonNull LinearLayout fontWeightSection,
            @NonNull TextView fontWeightValue) {
        this.rootView = rootView;
        this.pageTitle = pageTitle;
        this.themeSection = themeSection;
        this.languageSection = languageSection;
        this.displaySection = displaySection;
        this.displayIcon = displayIcon;
        this.fontScaleRow = fontScaleRow;
        this.fontWeightRow = fontWeightRow;
        this.fontWidthRow = fontWidthRow;
        this.fontScaleIcon = fontScaleIcon;
        this.fontScaleTitle = fontScaleTitle;
        this.fontScaleSubtitle = fontScaleSubtitle;
        this.fontSizeSection = fontSizeSection;
        this.fontSizeValue = fontSizeValue;
        this.lineHeightSection = lineHeightSection;
        this.lineHeightValue = lineHeightValue;
        this.letterSpacingValue = letterSpacingValue;
        this.fontWeightSection = fontWeightSection;
        this.fontWeightValue = fontWeightValue;
    }

    /**
     * Narrows the return type to ScrollView so callers can use ScrollView methods without a cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }
}
