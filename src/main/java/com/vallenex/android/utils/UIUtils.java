package com.vallenex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.caverock.androidsvg.SVG;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ai.SvgLoader;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Helpers of the screens: sizes, bitmaps, text drawing, locale strings and card choices. */
public final class UIUtils {
    /** Item styles whose cards are landscape, as StripeStyle flags them (HORIZONTAL, SUPERHERO_16_9, BANNER). */
    private static final int LANDSCAPE_STYLES = 1 | 1 << 3 | 1 << 8;

    /** Search messages from the configuration; "<searchTerms>" stands for the query. */
    public static String noResult = "";
    public static String noDefaultResult = "";

    private static final String TAG = "UIUtils";
    private static final ExecutorService SVG_LOADER = Executors.newSingleThreadExecutor();

    private UIUtils() {
    }

    public static void setNoResult(String message) {
        noResult = message;
    }

    public static void setNoDefaultResult(String message) {
        noDefaultResult = message;
    }

    public static int convertDpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The drawable drawn into a bitmap of its own size. */
    public static Bitmap convertToBitmap(Context context, int drawableRes) {
        Drawable d = context.getDrawable(drawableRes);
        return draw(d, Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()));
    }

    /** The drawable drawn into a bitmap of the size in dp. */
    public static Bitmap convertToBitmap(Context context, int drawableRes, int widthDp, int heightDp) {
        return draw(context.getDrawable(drawableRes), convertDpToPx(widthDp, context), convertDpToPx(heightDp, context));
    }

    private static Bitmap draw(Drawable d, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, width, height);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A plain square in the colour, shown where a channel has no logo. */
    public static Bitmap getChannelLogoFallbackImage(Context context, int colorRes) {
        int size = convertDpToPx(48, context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(context.getColor(colorRes));
        return bitmap;
    }

    /**
     * A top-to-bottom gradient from the colour resources named top, middle and bottom; without
     * them, the colour named solid, else the default colour.
     */
    public static GradientDrawable createVerticalGradient(Context context, int defaultColorRes, String solid,
                                                          String top, String middle, String bottom) {
        int topId = colorId(context, top);
        int middleId = colorId(context, middle);
        int bottomId = colorId(context, bottom);
        if (topId != 0 && middleId != 0 && bottomId != 0) {
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    context.getColor(topId), context.getColor(middleId), context.getColor(bottomId)});
        }
        int solidId = colorId(context, solid);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(context.getColor(solidId != 0 ? solidId : defaultColorRes));
        return drawable;
    }

    private static int colorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    /** Draws the text from (x, y), cut with an ellipsis at the width. */
    public static void drawText(String text, float x, float y, float maxWidth, Paint paint, Canvas canvas) {
        if (TextUtils.isEmpty(text) || maxWidth <= 0) {
            return;
        }
        int count = paint.breakText(text, true, maxWidth, null);
        if (count < text.length()) {
            String ellipsis = "\u2026";
            count = paint.breakText(text, true, Math.max(0, maxWidth - paint.measureText(ellipsis)), null);
            text = text.substring(0, count) + ellipsis;
        }
        canvas.drawText(text, x, y, paint);
    }

    /** Draws the text from (x, y); text longer than the width fades out over the last padding's length. */
    public static void drawTextWithGradientEnding(String text, float x, float y, float width, Paint paint, Canvas canvas, float fadeLength) {
        if (TextUtils.isEmpty(text) || width <= 0) {
            return;
        }
        if (paint.measureText(text) <= width) {
            canvas.drawText(text, x, y, paint);
            return;
        }
        Shader shader = paint.getShader();
        int color = paint.getColor();
        float fadeStart = x + Math.max(0, width - fadeLength);
        paint.setShader(new LinearGradient(fadeStart, 0, x + width, 0, color, color & 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.clipRect(x, y - paint.getTextSize() * 2, x + width, y + paint.getTextSize());
        canvas.drawText(text, x, y, paint);
        canvas.restore();
        paint.setShader(shader);
    }

    /** The character of a hex code such as "e90f". */
    public static char getCharFromHex(String hex) {
        return (char) Integer.parseInt(hex, 16);
    }

    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /** A day-and-month date pattern of the current locale, without the year. */
    public static String getCurrentYearDatePattern() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEdMMM");
    }

    /** The string for the current language, else the English one, else any. */
    public static String getStringForCurrentLocale(Map<String, String> byLanguage) {
        if (byLanguage == null || byLanguage.isEmpty()) {
            return null;
        }
        String value = getStringForLanguageCode(byLanguage, getCurrentLanguageCode());
        if (TextUtils.isEmpty(value)) {
            value = getStringForLanguageCode(byLanguage, "en");
        }
        return TextUtils.isEmpty(value) ? byLanguage.values().iterator().next() : value;
    }

    public static String getStringForLanguageCode(Map<String, String> byLanguage, String code) {
        return byLanguage != null ? byLanguage.get(code) : null;
    }

    /** Whether the content is a series or an episode of one (a movie's asset is Episodic too, with no episode number). */
    public static boolean isEpisodic(CommonInfo info) {
        return info instanceof Episodic && ((Episodic) info).getEpisodeNumber() > 0
                || (info != null && (info.getType() == ItvObjectType.EPISODE || info.getType() == ItvObjectType.VOD_SERIES));
    }

    /** The picture a card of the item style shows: a channel's logo, a landscape card's still, else the poster. */
    public static ImageUsage getImageUsage(CommonInfo info, int itemStyle) {
        if (info instanceof TvChannel) {
            return ImageUsage.CH_LOGO;
        }
        return (itemStyle & LANDSCAPE_STYLES) != 0 ? ImageUsage.S_DESC : ImageUsage.DETAILS;
    }

    /** The position (ms) where the end credits start: the duration less the content's end-credits length. */
    public static long getEndCreditsLimit(Playable playable, long durationMs) {
        return durationMs - Math.max(0, playable.getEndCreditsDuration()) * 1000L;
    }

    /** A smart-highlight cover spans the screen's width. */
    public static int getSHLCoverImageWidth(int screenWidth) {
        return screenWidth;
    }

    /** An inactive control is shown faded. */
    public static void setInactive(View view, boolean inactive) {
        view.setAlpha(inactive ? 0.4f : 1f);
    }

    public static void setProgressIndicator(ProgressBar bar, int progress, int drawableRes) {
        bar.setProgressDrawable(bar.getContext().getDrawable(drawableRes));
        bar.setProgress(progress);
    }

    /** The screens of the UI components gallery, by their title's string id. */
    public static List<Integer> getComponents() {
        return Arrays.asList(R.string.ui_components_buttons, R.string.ui_components_chip,
                R.string.ui_components_progress_indicators, R.string.ui_components_tags);
    }

    /** A chip: the label on a rounded pill. */
    public static void setMainChip(Button chip, String label) {
        chip.setText(label);
        chip.setAllCaps(false);
        chip.setBackground(chipBackground(chip.getContext()));
    }

    /** A chip that the user dismisses: the label and a close mark after it. */
    public static void setDismissChip(Button chip, String label) {
        setMainChip(chip, label + "  \u2715");
    }

    /** A chip that the user toggles on and off, a check mark before the label while on. */
    public static void setFilterChip(ToggleButton chip, String label) {
        chip.setTextOn("\u2713 " + label);
        chip.setTextOff(label);
        chip.setChecked(chip.isChecked());
        chip.setAllCaps(false);
        chip.setBackground(chipBackground(chip.getContext()));
    }

    /** A chip with a mark before and after the label. */
    public static void setDoubleIconChip(Button chip, String label) {
        setMainChip(chip, "\u25cf  " + label + "  \u2715");
    }

    private static GradientDrawable chipBackground(Context context) {
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(convertDpToPx(16, context));
        pill.setColor(0x33ffffff);
        return pill;
    }

    /**
     * The picture of the content for the usage at the size, by the image service; with
     * useDefaultImage, the default picture stands in when it can't be had.
     */
    public static ImagePromise makeImagePromise(CommonInfo info, ImageUsage usage, int width, int height, boolean useDefaultImage,
                                                Collection<String> mandatoryTags, Collection<String> optionalTags) {
        ItvSession session = ItvSession.getInstance();
        ImageRequest.Builder builder = new ImageRequest.Builder(session.getEdgeManager(), width, height)
                .setCommonInfo(info).setImageUsage(usage).addTagsMandatory(mandatoryTags).addTagsOptional(optionalTags);
        return new ImagePromise(builder, useDefaultImage
                ? session.getImageManager().getDefaultDrawable(info, usage, true, width, height) : null);
    }

    /** The channel's logo at the app's logo size. */
    public static ImagePromise makeChannelLogoPromise(TvChannel channel) {
        int size = convertDpToPx(48, ItvSession.getInstance().getContext());
        return makeImagePromise(channel, ImageUsage.CH_LOGO, size, size, false, Collections.emptyList(), Collections.emptyList());
    }

    /** The address of the content's card picture at the size; "" when it has none. */
    public static String getCardImageUrl(ItvEdgeManager edge, CommonInfo info, int width, int height) {
        return info == null ? "" : new ImageRequest.Builder(edge, width, height).setCommonInfo(info).getUrl();
    }

    /**
     * When the backend refused the request as forbidden (the account may not have it), the screen
     * closes; returns whether it did.
     */
    public static boolean finishIfForbidden(Exception e, ManagerHolder managers, Activity activity) {
        if (!(e instanceof EdgeCommException)
                || ((EdgeCommException) e).getResponseCode() != HttpURLConnection.HTTP_FORBIDDEN) {
            return false;
        }
        ItvLog.w(TAG, "Forbidden, closing the screen", e);
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        return true;
    }

    /**
     * Loads the SVG figure at the url into the view, off the main thread, and tells the loader
     * whether it succeeded; the view shows it only if it still waits for that figure (the id).
     */
    public static void loadSVG(ImageView view, String url, String figureId, SvgLoader loader) {
        view.setTag(R.id.svg_figure_id, figureId);
        SVG_LOADER.execute(() -> {
            PictureDrawable drawable = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    drawable = new PictureDrawable(SVG.getFromInputStream(in).renderToPicture());
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                ItvLog.w(TAG, "Can't load the figure " + url, e);
            }
            PictureDrawable loaded = drawable;
            Promise.HANDLER.post(() -> {
                if (!TextUtils.equals(figureId, (String) view.getTag(R.id.svg_figure_id))) {
                    return;
                }
                if (loaded != null) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    view.setImageDrawable(loaded);
                }
                if (loader != null) {
                    loader.onSvgLoaded(loaded != null);
                }
            });
        });
    }

    /** A filter that the chips don't show: one without a name to show (a tag that only narrows the catalogue). */
    private static boolean isHiddenFilter(VodFilterItem item) {
        return TextUtils.getTrimmedLength(item.getName()) == 0;
    }

    /** The filters that the chips show; with copy a new list, else the given list with the hidden ones taken out. */
    public static List<VodFilterItem> removeHiddenFilters(List<VodFilterItem> filters, boolean copy) {
        List<VodFilterItem> visible = copy ? new ArrayList<>(filters) : filters;
        visible.removeIf(UIUtils::isHiddenFilter);
        return visible;
    }

    /** Takes out the filters that the user sees (clear all); the hidden ones stay applied. */
    public static void clearVisibleAppliedFilters(List<VodFilterItem> filters) {
        filters.removeIf(item -> !isHiddenFilter(item));
    }
}
