/*
 * Builds the lock-screen UI from a LockConfig, a DeviceLockDisplayInfo and a theme id.
 * createLockScreen fills a rounded card with a content column (lock icon and title, an optional
 * message, device info rows) and with zero, one or two QR cards whose size and place depend on the
 * theme, then wraps the card in a FrameLayout. The other methods are shared builders for rows,
 * text, backgrounds and QR cards. The QR ImageViews get no image here; they, the QR titles and the
 * IP values carry string tags, so renaming a tag changes what a lookup by it finds.
 */
package app.lockscreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.sydavex.launcher.R;
import com.sydavex.launcher.ui.common.LucideIconView;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.platform.MediaCodecFilter;

public final class LockScreenViews {
    public static FrameLayout createLockScreen(Context context, LockConfig lockConfig, DeviceLockDisplayInfo deviceLockDisplayInfo, String themeId) {
        // themeId must be non-null because equals is called on it; any id other than these two
        // gets the default layout, with the QR card after the content.
        boolean frostedGlass = themeId.equals("frosted_glass_qr");
        boolean posterFullscreen = themeId.equals("poster_fullscreen");
        // The accent fills the icon's background tile, and the same three-way theme choice picks
        // the card background below.
        int accentColor = Color.parseColor(frostedGlass ? "#C4B5FD" : posterFullscreen ? "#FFFFFF" : "#FCD58A");
        LinearLayout card = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        card.setPadding(64, 48, 64, 48);
        card.setBackground(roundedBackground(Color.parseColor(frostedGlass ? "#ED252338" : posterFullscreen ? "#ED101820" : "#F0121E32"), 36.0f));
        ViewGroup content = createColumn(context, Gravity.START);
        ViewGroup header = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        int iconColor = Color.rgb(17, 24, 39);
        LucideIconView lucideIconView = new LucideIconView(context, null, 6, 0);
        lucideIconView.setImageResource(R.drawable.ic_lock);
        lucideIconView.setColorFilter(iconColor);
        lucideIconView.setContentDescription("设备已锁定");
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        lucideIconView.setScaleType(scaleType);
        lucideIconView.setPadding(16, 16, 16, 16);
        // The corner radius is 28% of the 64px icon side: 64 * 0.28 = 17.92.
        lucideIconView.setBackground(roundedBackground(accentColor, 64 * 0.28f));
        lucideIconView.setLayoutParams(new LinearLayout.LayoutParams(64, 64));
        header.addView(lucideIconView);
        // defaults 16 sets only bit 16, so the title is white, the colour argument 0 is ignored,
        // and gravity START is kept.
        TextView titleView = createBoldText(context, lockConfig.title, 64, Gravity.START, 0, 16);
        titleView.setMaxLines(1);
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        titleView.setEllipsize(truncateAt);
        titleView.setIncludeFontPadding(false);
        // Wrap-content params with a 24px left margin put space between the title and the icon.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = 24;
        header.addView(titleView, titleParams);
        content.addView(header);
        String message = lockConfig.message;
        if (!StringsKt.isBlank(message)) {
            // defaults 16 again, here giving createText's translucent white (alpha 210 of 255);
            // the message is cut at five lines with an ellipsis.
            TextView messageView = createText(context, StringsKt.take(message, 145), 30, Gravity.START, 0, 16);
            messageView.setMaxLines(5);
            messageView.setEllipsize(truncateAt);
            messageView.setIncludeFontPadding(false);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.topMargin = 16;
            content.addView(messageView, messageParams);
        }
        LinearLayout infoColumn = createColumn(context, Gravity.START);
        infoColumn.setPadding(24, 18, 24, 18);
        infoColumn.setBackground(roundedBackground(Color.argb(18, 255, 255, 255), 18.0f));
        // The device serial row is always shown; the channel, IP and MAC rows depend on the
        // LockConfig flags, and showMac adds the wired and wireless rows together.
        addInfoRow(context, infoColumn, "设备编号", deviceLockDisplayInfo.getDeviceSn());
        if (lockConfig.showChannel) {
            addInfoRow(context, infoColumn, "渠道", deviceLockDisplayInfo.getChannel());
        }
        if (lockConfig.showIp) {
            addInfoRow(context, infoColumn, "外网IP", deviceLockDisplayInfo.getIp());
        }
        if (lockConfig.showMac) {
            addInfoRow(context, infoColumn, "有线MAC", deviceLockDisplayInfo.getEthMac());
            addInfoRow(context, infoColumn, "无线MAC", deviceLockDisplayInfo.getWifiMac());
        }
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.topMargin = 28;
        content.addView(infoColumn, infoParams);
        // In the frosted theme the QR card is added before content, so it comes first in the card,
        // and addLockQr puts its 64px margin on the far side from the card's start.
        if (frostedGlass) {
            addLockQr(card, context, lockConfig, 432, true);
        }
        // Width 0 with weight 1 makes content take whatever width the QR card leaves.
        card.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        if (!frostedGlass) {
            // The poster theme builds its own smaller QR cards (280px images, 24px padding and
            // corner radius) instead of calling addLockQr.
            if (posterFullscreen) {
                // Same test as in addLockQr: with showQr off, or with a blank qrContent, no
                // QR row is added at all.
                if (lockConfig.showQr && !StringsKt.isBlank(lockConfig.qrContent)) {
                    ViewGroup qrRow = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
                    LinearLayout qrColumn = createColumn(context, Gravity.CENTER_HORIZONTAL);
                    qrColumn.setBackground(roundedBackground(Color.WHITE, 24.0f));
                    qrColumn.setPadding(24, 24, 24, 20);
                    ImageView qrImage = new ImageView(context);
                    qrImage.setTag("lockQr");
                    String qrTitle = lockConfig.qrTitle;
                    qrImage.setContentDescription(qrTitle);
                    qrImage.setScaleType(scaleType);
                    qrImage.setBackgroundColor(Color.WHITE);
                    qrColumn.addView(qrImage, new LinearLayout.LayoutParams(280, 280));
                    TextView qrTitleView = createTitle(context, qrTitle, 22, Color.rgb(17, 24, 39));
                    qrTitleView.setTag("lockQrTitle");
                    qrTitleView.setMaxLines(1);
                    qrTitleView.setEllipsize(truncateAt);
                    qrTitleView.setIncludeFontPadding(false);
                    LinearLayout.LayoutParams qrTitleParams = new LinearLayout.LayoutParams(280, LinearLayout.LayoutParams.WRAP_CONTENT);
                    qrTitleParams.topMargin = 16;
                    qrColumn.addView(qrTitleView, qrTitleParams);
                    qrRow.addView(qrColumn);
                    // The second QR card is built only inside the first card's branch, so it never
                    // appears without the first.
                    if (lockConfig.showSecondQr && !StringsKt.isBlank(lockConfig.secondQrContent)) {
                        LinearLayout secondQrColumn = createColumn(context, Gravity.CENTER_HORIZONTAL);
                        secondQrColumn.setBackground(roundedBackground(Color.WHITE, 24.0f));
                        secondQrColumn.setPadding(24, 24, 24, 20);
                        ImageView secondQrImage = new ImageView(context);
                        secondQrImage.setTag("lockQr2");
                        String secondQrTitle = lockConfig.secondQrTitle;
                        secondQrImage.setContentDescription(secondQrTitle);
                        secondQrImage.setScaleType(scaleType);
                        secondQrImage.setBackgroundColor(Color.WHITE);
                        secondQrColumn.addView(secondQrImage, new LinearLayout.LayoutParams(280, 280));
                        TextView secondQrTitleView = createTitle(context, secondQrTitle, 22, Color.rgb(17, 24, 39));
                        secondQrTitleView.setTag("lockQr2Title");
                        secondQrTitleView.setMaxLines(1);
                        secondQrTitleView.setEllipsize(truncateAt);
                        secondQrTitleView.setIncludeFontPadding(false);
                        LinearLayout.LayoutParams secondQrTitleParams = new LinearLayout.LayoutParams(280, LinearLayout.LayoutParams.WRAP_CONTENT);
                        secondQrTitleParams.topMargin = 16;
                        secondQrColumn.addView(secondQrTitleView, secondQrTitleParams);
                        // A 24px left margin separates the second QR card from the first.
                        LinearLayout.LayoutParams secondQrParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        secondQrParams.leftMargin = 24;
                        qrRow.addView(secondQrColumn, secondQrParams);
                    }
                    LinearLayout.LayoutParams qrRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 48px gap between the content column and the QR row.
                    qrRowParams.leftMargin = 48;
                    card.addView(qrRow, qrRowParams);
                }
            } else {
                // Default theme: the QR card follows the content, with its 64px margin on the
                // left.
                addLockQr(card, context, lockConfig, 432, false);
            }
        }
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(posterFullscreen ? 1744 : 1664, 768);
        cardParams.gravity = posterFullscreen ? 81 : Gravity.CENTER;
        // Only the poster card gets the 88px bottom margin; it pairs with the wider 1744px card
        // and gravity 81, while the other themes use 1664px and Gravity.CENTER.
        if (posterFullscreen) {
            cardParams.bottomMargin = 88;
        }
        frameLayout.addView(card, cardParams);
        return frameLayout;
    }

    /**
     * Columns differ from the rows built elsewhere only in passing VERTICAL instead of HORIZONTAL as
     * createLinearLayout's orientation; the gravity is passed through unchanged.
     */
    public static LinearLayout createColumn(Context context, int gravity) {
        return MediaCodecFilter.createLinearLayout(context, LinearLayout.VERTICAL, gravity);
    }

    /**
     * Builds one rounded chip: a bold 18px label, then a monospace value at valueTextSize, both on
     * one line; highlighted changes only the background colour.
     */
    public static LinearLayout createInfoRow(Context context, String label, String value, int labelColor, boolean highlighted, float valueTextSize) {
        LinearLayout row = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        row.setBackground(roundedBackground(highlighted ? Color.argb(80, 69, 26, 3) : Color.argb(38, 255, 255, 255), 14.0f));
        row.setPadding(22, 10, 22, 10);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(labelColor);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0f);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setMaxLines(1);
        row.addView(labelView);
        // The two leading spaces are the gap between label and value; value must be non-null
        // because concat is called on it.
        String paddedValue = "  ".concat(value);
        TextView valueView = new TextView(context);
        valueView.setText(paddedValue);
        valueView.setTextColor(Color.WHITE);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        valueView.setTypeface(Typeface.MONOSPACE);
        valueView.setMaxLines(1);
        valueView.setEllipsize(null);
        valueView.setHorizontallyScrolling(false);
        valueView.setIncludeFontPadding(false);
        // Whether the label contains "IP" decides whether the value gets the lockIpValue tag; 外网IP is
        // the only label passed in that contains IP.
        if (StringsKt.contains(label, "IP", false)) {
            valueView.setTag("lockIpValue");
        }
        row.addView(valueView);
        return row;
    }

    /**
     * Adds one label/value line to a column. The label is fixed at 140px so that values in
     * successive lines start at the same x. The value takes the rest of the width (weight 1 after
     * a 16px margin) and wraps to two lines instead of being ellipsized.
     */
    public static final void addInfoRow(Context context, LinearLayout linearLayout, String label, String value) {
        ViewGroup row = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        // defaults 16 gives the label createText's translucent white at 24px.
        TextView labelView = createText(context, label, 24, Gravity.START, 0, 16);
        labelView.setMinWidth(140);
        labelView.setMaxWidth(140);
        labelView.setMaxLines(1);
        labelView.setIncludeFontPadding(false);
        row.addView(labelView, new LinearLayout.LayoutParams(140, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setGravity(Gravity.START);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
        if (StringsKt.contains(label, "IP", false)) {
            textView.setTag("lockIpValue");
        }
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setMaxLines(2);
        textView.setEllipsize(null);
        textView.setHorizontallyScrolling(false);
        textView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.leftMargin = 16;
        row.addView(textView, layoutParams);
        linearLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every card, tile and chip background here comes from this solid fill with rounded corners.
     */
    public static GradientDrawable roundedBackground(int color, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(cornerRadius);
        return gradientDrawable;
    }

    /**
     * Adds nothing when showQr is off or qrContent is blank. size is the side of the square
     * image; the column is size + 64 wide to cover the 32px padding on both sides, so 432 gives
     * 496. qrOnLeft only chooses which side gets the 64px margin.
     */
    public static void addLockQr(LinearLayout linearLayout, Context context, LockConfig lockConfig, int size, boolean qrOnLeft) {
        if (lockConfig.showQr && !StringsKt.isBlank(lockConfig.qrContent)) {
            LinearLayout qrColumn = createColumn(context, Gravity.CENTER_HORIZONTAL);
            qrColumn.setBackground(roundedBackground(Color.WHITE, 28.0f));
            qrColumn.setPadding(32, 32, 32, 28);
            ImageView qrImage = new ImageView(context);
            qrImage.setTag("lockQr");
            String qrTitle = lockConfig.qrTitle;
            qrImage.setContentDescription(qrTitle);
            qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrImage.setBackgroundColor(Color.WHITE);
            qrColumn.addView(qrImage, new LinearLayout.LayoutParams(size, size));
            TextView titleView = createTitle(context, qrTitle, 28, Color.rgb(17, 24, 39));
            titleView.setTag("lockQrTitle");
            // Two lines here, against one line in the poster theme's QR titles.
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setIncludeFontPadding(false);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = 20;
            qrColumn.addView(titleView, titleParams);
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(size + 64, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (qrOnLeft) {
                columnParams.rightMargin = 64;
            } else {
                columnParams.leftMargin = 64;
            }
            linearLayout.addView(qrColumn, columnParams);
        }
    }

    public static TextView createTitle(Context context, String text, int textSize, int color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }

    /**
     * Builds a centred column of info chips in up to two rows. The serial, channel and IP chips
     * share the first row, the two MAC chips form the second, and a row with no chips is left out.
     */
    public static LinearLayout createDeviceInfo(Context context, LockConfig lockConfig, DeviceLockDisplayInfo deviceLockDisplayInfo, boolean showDeviceSn, boolean highlighted) {
        int macIndex = 0;
        LinearLayout column = MediaCodecFilter.createLinearLayout(context, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        columnParams.gravity = Gravity.CENTER_HORIZONTAL;
        column.setLayoutParams(columnParams);
        ArrayList<View> rows = new ArrayList<>();
        if (showDeviceSn) {
            rows.add(createInfoRow(context, "设备编号", deviceLockDisplayInfo.getDeviceSn(), Color.rgb(253, 230, 138), highlighted, 22.0f));
        }
        if (lockConfig.showChannel) {
            String channel = deviceLockDisplayInfo.getChannel();
            // When the channel is blank, the chip shows "official" instead of the channel value.
            rows.add(createInfoRow(context, "渠道", StringsKt.isBlank(channel) ? "official" : channel, Color.rgb(253, 224, 71), highlighted, 20.0f));
        }
        if (lockConfig.showIp) {
            rows.add(createInfoRow(context, "外网IP", deviceLockDisplayInfo.getIp(), Color.rgb(103, 232, 249), highlighted, 20.0f));
        }
        if (!rows.isEmpty()) {
            ViewGroup row = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
            int index = 0;
            for (View view : rows) {
                LinearLayout.LayoutParams rowParams;
                // Every chip except the last gets a 12px right margin; with three chips the first
                // two get it, so gaps appear only between chips.
                if (index < rows.size() - 1) {
                    rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.rightMargin = 12;
                } else {
                    rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                row.addView(view, rowParams);
                index++;
            }
            LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            firstRowParams.gravity = Gravity.CENTER_HORIZONTAL;
            column.addView(row, firstRowParams);
        }
        if (lockConfig.showMac) {
            LinearLayout ethMacRow = createInfoRow(context, "有线MAC", deviceLockDisplayInfo.getEthMac(), Color.rgb(110, 231, 183), highlighted, 20.0f);
            int macColor = Color.rgb(110, 231, 183);
            List macRows = CollectionsKt.listOf(new View[]{ethMacRow, createInfoRow(context, "无线MAC", deviceLockDisplayInfo.getWifiMac(), macColor, highlighted, 20.0f)});
            ViewGroup macRow = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
            // The MAC chips always come as a pair, so the wired chip gets the 12px margin and the
            // wireless chip gets none.
            for (Object next : macRows) {
                View view = (View) next;
                LinearLayout.LayoutParams rowParams;
                if (macIndex < macRows.size() - 1) {
                    rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.rightMargin = 12;
                } else {
                    rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                macRow.addView(view, rowParams);
                macIndex++;
            }
            LinearLayout.LayoutParams macRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            macRowParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The 12px top margin is added only when a first row sits above.
            if (!rows.isEmpty()) {
                macRowParams.topMargin = 12;
            }
            column.addView(macRow, macRowParams);
        }
        return column;
    }

    // Bit 8 of defaults centres the text, bit 16 uses the default translucent white.
    public static TextView createText(Context context, String text, int textSize, int gravity, int color, int defaults) {
        // With defaults 24 both bits are set, so gravity becomes CENTER and the colour argument is
        // ignored; with 0, both arguments are used as given.
        int resolvedGravity = (defaults & 8) != 0 ? Gravity.CENTER : gravity;
        int resolvedColor = (defaults & 0x10) != 0 ? Color.argb(210, 255, 255, 255) : color;
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(resolvedGravity);
        textView.setTextColor(resolvedColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return textView;
    }

    // Bit 8 of defaults centres the text, bit 16 uses white.
    public static TextView createBoldText(Context context, String text, int textSize, int gravity, int color, int defaults) {
        // Unlike createText, bit 16 here selects opaque white, and the text is always bold.
        int resolvedGravity = (defaults & 8) != 0 ? Gravity.CENTER : gravity;
        int resolvedColor = (defaults & 0x10) != 0 ? Color.WHITE : color;
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(resolvedGravity);
        textView.setTextColor(resolvedColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }
}
