package androidx.cardview;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        @DimenRes
        public static final int cardview_compat_inset_shadow = 2131165287;

        @DimenRes
        public static final int cardview_default_elevation = 2131165288;

        @DimenRes
        public static final int cardview_default_radius = 2131165289;
    }

    public static final class color {
        private color() {
        }

        @ColorRes
        public static final int cardview_dark_background = 2131099705;

        @ColorRes
        public static final int cardview_light_background = 2131099706;

        @ColorRes
        public static final int cardview_shadow_end_color = 2131099707;

        @ColorRes
        public static final int cardview_shadow_start_color = 2131099708;
    }

    public static final class attr {
        private attr() {
        }

        @AttrRes
        public static final int cardBackgroundColor = 2130968673;

        @AttrRes
        public static final int cardCornerRadius = 2130968674;

        @AttrRes
        public static final int cardElevation = 2130968675;

        @AttrRes
        public static final int cardMaxElevation = 2130968676;

        @AttrRes
        public static final int cardPreventCornerOverlap = 2130968677;

        @AttrRes
        public static final int cardUseCompatPadding = 2130968678;

        @AttrRes
        public static final int cardViewStyle = 2130968679;

        @AttrRes
        public static final int contentPadding = 2130968762;

        @AttrRes
        public static final int contentPaddingBottom = 2130968763;

        @AttrRes
        public static final int contentPaddingLeft = 2130968764;

        @AttrRes
        public static final int contentPaddingRight = 2130968765;

        @AttrRes
        public static final int contentPaddingTop = 2130968766;
    }

    public static final class styleable {
        private styleable() {

        }

        @StyleableRes
        public static final int CardView_android_minHeight = 1;

        @StyleableRes
        public static final int CardView_android_minWidth = 0;

        @StyleableRes
        public static final int CardView_cardBackgroundColor = 2;

        @StyleableRes
        public static final int CardView_cardCornerRadius = 3;

        @StyleableRes
        public static final int CardView_cardElevation = 4;

        @StyleableRes
        public static final int CardView_cardMaxElevation = 5;

        @StyleableRes
        public static final int CardView_cardPreventCornerOverlap = 6;

        @StyleableRes
        public static final int CardView_cardUseCompatPadding = 7;

        @StyleableRes
        public static final int CardView_contentPadding = 8;

        @StyleableRes
        public static final int CardView_contentPaddingBottom = 9;

        @StyleableRes
        public static final int CardView_contentPaddingLeft = 10;

        @StyleableRes
        public static final int CardView_contentPaddingRight = 11;

        @StyleableRes
        public static final int CardView_contentPaddingTop = 12;

        @StyleableRes
        public static final int[] CardView = {android.R.attr.minWidth, android.R.attr.minHeight,
                R.attr.cardBackgroundColor,
                R.attr.cardCornerRadius,
                R.attr.cardElevation,
                R.attr.cardMaxElevation,
                R.attr.cardPreventCornerOverlap,
                R.attr.cardUseCompatPadding,
                R.attr.contentPadding,
                R.attr.contentPaddingBottom,
                R.attr.contentPaddingLeft,
                R.attr.contentPaddingRight,
                R.attr.contentPaddingTop
        };
    }

    public static final class style {
        private style() {
        }

        @StyleRes
        public static final int Base_CardView = 2131820559;

        @StyleRes
        public static final int CardView = 2131820742;

        @StyleRes
        public static final int CardView_Dark = 2131820743;

        @StyleRes
        public static final int CardView_Light = 2131820744;
    }
}
