/*
 * Builds the launcher widget for four kinds by painting all visible content (card art, text and
 * icons) onto one ARGB bitmap, then placing it in an image view of a layout whose views carry
 * click intents and content descriptions. render picks the sizes to draw for: one layout per
 * reported size on API 31+, otherwise a landscape/portrait pair. renderSize then picks the layout
 * and the text locale and drives an Artwork instance. Each kind method on Artwork paints the
 * bitmap and returns the spoken summary used as the root view's description. Artwork shares one
 * Paint and one TextPaint across its helpers, which put back the fill style, shader, color filter
 * and alpha they change.
 */
package im.nextmove.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Paints the launcher widget into a single bitmap and wraps it in RemoteViews
 * together with its click actions and content descriptions.
 */
final class WidgetViews {

	/**
	 * Kind codes for render: DAILY and MOLING use the compact 118-unit reference width and a 146dp
	 * fallback width, and ASK switches layout by its stage.
	 */
	static final int DAILY = 1;
	static final int ASK = 2;
	static final int MOLING = 3;
	static final int TODAY = 4;

	/**
	 * Parallel to PICK_TARGETS: index i pairs an intent key with the view id of the i-th card
	 * slot, and renderSize indexes this array by PICK_TARGETS' length, so both must stay the same
	 * length.
	 */
	private static final String[] PICK_ACTIONS = {
			"pick0",
			"pick1",
			"pick2",
	};
	private static final int[] PICK_TARGETS = {
			R.id.widget_pick_first,
			R.id.widget_pick_second,
			R.id.widget_pick_third,
	};

	private WidgetViews() {
	}

	/**
	 * Always asks for the Simplified Chinese summary, whatever the device locale, while daily()
	 * and result() pass the widget's text locale.
	 */
	static JSONObject cardSummary(Context context, int number) {
		return WidgetArtwork.summary(context, number, Locale.SIMPLIFIED_CHINESE);
	}

	/**
	 * On Android 12+ builds one layer per reported widget size (at most four);
	 * otherwise, or when no usable size is reported, builds a portrait and a
	 * landscape layer from the min/max size options.
	 */
	static RemoteViews render(Context context,
														int kind,
														Bundle options,
														JSONObject data,
														boolean dark,
														Map<String, PendingIntent> actions) {
		// Null inputs become empty values so later code needs no null checks; empty options lead
		// to the fallback sizes below.
		Bundle bounds = options == null ? new Bundle() : options;
		JSONObject content = data == null ? new JSONObject() : data;
		Map<String, PendingIntent> intents = actions == null ? Collections.emptyMap() : actions;
		// Width in dp used only when the host reports no minimum width.
		int fallbackWidth = kind == DAILY || kind == MOLING ? 146 : 304;
		if (Build.VERSION.SDK_INT >= 31) {
			// Hosts that report no sizes leave this null, which falls through to the min/max path.
			ArrayList<SizeF> sizes = bounds.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
			if (sizes != null && !sizes.isEmpty()) {
				Map<SizeF, RemoteViews> layouts = new LinkedHashMap<>();
				for (SizeF size : sizes) {
					if (size == null) continue;
					// Skips zero, negative, NaN and infinite sizes rather than painting a bitmap
					// for them.
					if (!validSize(size.getWidth()) || !validSize(size.getHeight())) continue;
					layouts.put(size, renderSize(context, kind, content, dark, intents, size.getWidth(), size.getHeight()));
					// Stops after the fourth valid size; any later sizes are not rendered.
					if (layouts.size() == 4) break;
				}
				// If every reported size was rejected, the min/max options are used instead.
				if (!layouts.isEmpty()) return new RemoteViews(layouts);
			}
		}
		int minWidth = bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, fallbackWidth);
		int minHeight = bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 146);
		// Max values default to the min values, so a host that reports only minimums yields one
		// layout.
		int maxWidth = bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth);
		int maxHeight = bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight);
		// Portrait pairs the narrow width with the tall height; for min 146x146 and max 304x200
		// this draws 146x200 here and 304x146 for landscape.
		RemoteViews portrait = renderSize(context, kind, content, dark, intents, minWidth, maxHeight);
		if (minWidth == maxWidth && minHeight == maxHeight) return portrait;
		RemoteViews landscape = renderSize(context, kind, content, dark, intents, maxWidth, minHeight);
		// The two-layout constructor lets the launcher choose by orientation.
		return new RemoteViews(landscape, portrait);
	}

	private static boolean validSize(float value) {
		return Float.isFinite(value) && value > 0f;
	}

	private static RemoteViews renderSize(Context context,
																				int kind,
																				JSONObject data,
																				boolean dark,
																				Map<String, PendingIntent> intents,
																				float widthDp,
																				float heightDp) {
		// The data's "locale" tag, when present, overrides the first device locale for every
		// string and for the fonts.
		LocaleList locales = context.getResources().getConfiguration().getLocales();
		Locale visibleLocale = locales.get(0);
		String localeTag = data.optString("locale");
		Locale copyLocale = localeTag.isEmpty() ? visibleLocale : Locale.forLanguageTag(localeTag);
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(copyLocale);
		// Strings come from this locale-specific context, while the RemoteViews package name still
		// comes from the caller's context.
		Context local = context.createConfigurationContext(configuration);
		boolean compact = kind == DAILY || kind == MOLING;
		Artwork art = new Artwork(local, dark, copyLocale, data.opt("deckId"), widthDp, heightDp, compact);
		String stage = data.optString("stage");
		// ASK has three states: pick, result (only when cardNumber is positive) and intro; a
		// result stage with no card number shows the intro layout.
		boolean pick = kind == ASK && stage.equals("pick");
		boolean result = kind == ASK && stage.equals("result") && data.optInt("cardNumber") > 0;
		int layout = kind == MOLING ? R.layout.widget_actions
				: pick ? R.layout.widget_pick
				: result ? R.layout.widget_result : R.layout.widget_art;
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);

		String summary;
		// Each branch paints the bitmap and sets its own click targets; the returned summary
		// becomes the root view's description.
		if (kind == DAILY) {
			summary = art.daily(data);
		} else if (kind == MOLING) {
			summary = art.moling();
			setAction(views, R.id.widget_voice, intents.get("voice"),
					local.getString(R.string.widget_moling_voice_accessibility));
			setAction(views, R.id.widget_text, intents.get("text"),
					local.getString(R.string.widget_moling_text_accessibility));
		} else if (kind == TODAY) {
			summary = art.today(data);
		} else if (pick) {
			summary = art.pick();
			for (int index = 0; index < PICK_TARGETS.length; index++) {
				setAction(views, PICK_TARGETS[index], intents.get(PICK_ACTIONS[index]),
						local.getString(R.string.widget_ask_card, index + 1));
			}
		} else if (result) {
			summary = art.result(data);
			setAction(views, R.id.widget_ask_reset, intents.get("clear"),
					local.getString(R.string.widget_ask_reset));
		} else {
			summary = art.ask();
		}
		// Only the ASK intro prefers the "begin" intent, and falls back to "open" when that key is
		// missing; every other case uses "open".
		String primary = kind == ASK && !result && !pick
				? intents.containsKey("begin") ? "begin" : "open"
				: "open";
		PendingIntent root = intents.get(primary);
		// In the pick stage the root gets no click so that taps reach the three card slots; it
		// still gets the description.
		setAction(views, R.id.widget_root, pick ? null : root, summary);
		// Set after painting so the image view receives the finished bitmap.
		views.setImageViewBitmap(R.id.widget_artwork, art.bitmap);
		return views;
	}

	/**
	 * The description is always set; a click is attached only when the intent exists, so a missing
	 * map key leaves the view with no click.
	 */
	private static void setAction(RemoteViews views, int id, PendingIntent intent, String accessibility) {
		views.setContentDescription(id, accessibility);
		if (intent != null) views.setOnClickPendingIntent(id, intent);
	}

	/** Paints the single bitmap shown in the widget's image view. */
	private static final class Artwork {
		private final Context context;
		private final Locale locale;
		private final Bitmap bitmap;
		private final Canvas canvas;
		/**
		 * Shared by all shape and bitmap helpers; each helper sets the style and color it needs
		 * before drawing.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		/**
		 * Restyled by style() before every measure or draw, so its size and color reflect the last
		 * text call.
		 */
		private final TextPaint text =
				new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		private final String deckId;
		private final boolean dark;
		private final Typeface regular, medium;
		/**
		 * Logical drawing size after dividing by layoutScale; every coordinate in the paint
		 * methods is in these units.
		 */
		private final float w, h;
		/**
		 * Palette chosen once from the dark flag.
		 */
		private final int paper, edge, ink, muted, accent, action;

		Artwork(Context c, boolean dark, Locale locale, Object deckId, float widthDp, float heightDp, boolean compact) {
			context = c;
			this.locale = locale;
			this.deckId = WidgetDeck.resolve(deckId);
			this.dark = dark;
			regular = WidgetArtwork.serif(c, locale, false);
			medium = WidgetArtwork.serif(c, locale, true);
			paper = dark ? 0xFF24201C : 0xFFF5EFE1;
			edge = dark ? 0xFF40372D : 0xFFFFFAEF;
			ink = dark ? 0xFFF4E9D6 : 0xFF2B261E;
			muted = dark ? 0xFFC7B59D : 0xFF665644;
			accent = dark ? 0xFFD99D88 : 0xFF913B2C;
			action = dark ? 0xFF342D26 : 0xFFEBE1D1;
			DisplayMetrics metrics = c.getResources().getDisplayMetrics();
			// Caps the bitmap at 30% of the screen's pixels, clamped to 24,000 to 320,000 pixels.
			float pixelBudget = clamp((float) metrics.widthPixels * metrics.heightPixels * 0.30f, 24_000f, 320_000f);
			float widgetWidth = clamp(widthDp, 76f, 500f);
			float widgetHeight = clamp(heightDp, 76f, 270f);
			float qualityCap = Math.min(metrics.density, 2.5f);
			// Scale at which the clamped widget area uses the whole pixel budget; the density cap
			// of 2.5 can lower it further.
			float representableScale = (float) Math.sqrt(pixelBudget / (widgetWidth * widgetHeight));
			float scale = Math.min(qualityCap, representableScale);
			// On a 1080x2400 screen at density 2.75, the budget clamps to 320,000, a 146x146
			// widget's scale of about 3.87 caps at 2.5, and the bitmap is 365x365.
			int bitmapWidth = Math.max(1, Math.round(widgetWidth * scale));
			int bitmapHeight = Math.max(1, Math.round(widgetHeight * scale));
			float reference = compact ? 118f : 238f;
			// Fits a reference box of 118 or 238 by 144 units: the smaller ratio wins, so one axis
			// equals its reference and the other gets more units; the 365x365 case gives scale
			// 2.535 and w = h = 144.
			float layoutScale = Math.min(bitmapWidth / reference, bitmapHeight / 144f);
			w = bitmapWidth / layoutScale;
			h = bitmapHeight / layoutScale;
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.scale(layoutScale, layoutScale);
			Path shape = new Path();
			// Clipping here, after the scale, rounds the corners of everything drawn later,
			// including the full-bleed face in daily().
			shape.addRoundRect(new RectF(0, 0, w, h), 22f, 22f, Path.Direction.CW);
			canvas.clipPath(shape);
		}

		private String t(int id) {
			return context.getString(id);
		}

		/**
		 * Formats the current date with the locale's best pattern for the skeleton, so field order
		 * and separators follow the locale.
		 */
		private String today(String pattern) {
			String skeleton = DateFormat.getBestDateTimePattern(locale, pattern);
			return new SimpleDateFormat(skeleton, locale).format(new Date());
		}

		/**
		 * The full-bleed face is used only when the face bitmap loads and the summary has a
		 * "tiqian" entry; otherwise two card backs and the date are drawn.
		 */
		String daily(JSONObject data) {
			int number = data.optInt("cardNumber");
			JSONObject day = WidgetArtwork.summary(context, number, locale);
			String subject = day.optString("tiqian", t(R.string.widget_daily_name));
			String caption = t(R.string.widget_daily_name) + " · " + today("MMMd");
			Bitmap face = WidgetArtwork.face(context, number, deckId);
			if (face != null && day.has("tiqian")) {
				image(face, new RectF(0, 0, w, h), true, 255, null);
				// Transparent down to 30% of the height, then darkening toward the bottom so the
				// light text drawn over it stays readable.
				paint.setShader(new LinearGradient(0, 0, 0, h,
						new int[] {0x00211D18, 0x14211D18, 0xBD211D18, 0xE6211D18},
						new float[] {0.30f, 0.45f, 0.65f, 1f}, Shader.TileMode.CLAMP));
				canvas.drawRect(0, 0, w, h, paint);
				paint.setShader(null);
				line(subject, 14, h - 32, 20, w - 28, 0xFFFAF3E6, true);
				line(caption, 14, h - 15, 11, w - 28, 0xFFF4EBDC, false);
				return subject + " · " + caption;
			}
			surface(true);
			stack(w * 0.71f, h * 0.37f, Math.min(w, h) * 0.50f);
			line(today("d"), 14, 37, 28, w * 0.39f, ink, true);
			line(today("MMM"), 15, 53, 11, w * 0.40f, muted, false);
			line(subject, 14, h - 31, 16, w - 28, ink, true);
			// A positive card number means a card is already drawn, so the revisit call is shown.
			String call = t(number > 0 ? R.string.widget_daily_revisit : R.string.widget_daily_begin);
			actionLine(call, 15, h - 15, w - 30);
			return subject + " · " + call;
		}

		String ask() {
			surface(true);
			// The stack is centered at min(0.235w, 65) and the text column starts at 1.81 times
			// that; for w = 238 the center is about 55.9, text starts near 101.2 and labelWidth is
			// about 123.8.
			stack(Math.min(w * 0.235f, 65f), h * 0.50f, Math.min(h * 0.66f, 104f));
			float labelWidth = w - Math.min(w * 0.235f, 65f) * 1.81f - 13f;
			String title = t(R.string.widget_ask_name);
			line(title, Math.min(w * 0.235f, 65f) * 1.81f, h / 2f - 9f, 26f, labelWidth, ink, true);
			String detail = t(R.string.widget_ask_intro);
			paragraph(detail, Math.min(w * 0.235f, 65f) * 1.81f, h / 2f - 1f, 12f, labelWidth, 2, muted, false);
			String button = t(R.string.widget_ask_begin);
			// Label width plus 35 units of padding, but never wider than the text column.
			float buttonWidth = Math.min(labelWidth, measure(button, 11f, true) + 35f);
			float x = Math.min(w * 0.235f, 65f) * 1.81f - 3f;
			rounded(new RectF(x, h / 2f + 28f, x + buttonWidth, h / 2f + 50f), 10f, action);
			actionLine(button, Math.min(w * 0.235f, 65f) * 1.81f + 5f, h / 2f + 43f, buttonWidth - 14f);
			return title + " · " + detail + " · " + button;
		}

		String pick() {
			surface(true);
			// Card height is the smallest of 64% of h, 103 units and 35% of w; the three centers
			// fall at w/6, w/2 and 5w/6.
			float card = Math.min(h * 0.64f, Math.min(103f, w * 0.25f * 1.4f));
			for (int i = 0; i < 3; i++) {
				card(WidgetArtwork.back(context, deckId), w * (0.5f + i) / 3f, h * 0.42f, card, 0f, "");
			}
			String prompt = t(R.string.widget_ask_pick);
			centered(prompt, w / 2f, h - 17, 12, w - 30, muted, true);
			return prompt;
		}

		String result(JSONObject data) {
			surface(true);
			int number = data.optInt("cardNumber");
			JSONObject day = WidgetArtwork.summary(context, number, locale);
			// The label prefers the summary over the data, while the verdict prefers the data over
			// the summary; any verdict other than "yes" or "no", including empty, is shown as
			// maybe.
			String card = day.optString("cardLabel", data.optString("cardLabel"));
			String verdict = data.optString("verdict", day.optString("verdict"));
			String answer = t(verdict.equals("yes") ? R.string.widget_ask_yes
					: verdict.equals("no") ? R.string.widget_ask_no : R.string.widget_ask_maybe);
			String hint = t(verdict.equals("yes") ? R.string.widget_ask_yes_hint
					: verdict.equals("no") ? R.string.widget_ask_no_hint : R.string.widget_ask_maybe_hint);
			// Card width is height/1.4, so cardHeight/2.8 is its half width; cardX puts its right
			// edge 7 units inside the right margin.
			float cardHeight = Math.min(h * 0.73f, Math.min(107f, w * 0.35f));
			float right = Math.max(17f, w * 0.13f);
			float cardX = w - right - cardHeight / 2.8f - 7f;
			// At least 60 units, however narrow the space left of the card.
			float leftWidth = Math.max(60f, cardX - cardHeight / 2.8f - 28f);
			line(t(R.string.widget_ask_response), 16, h / 2f - 45f, 11, leftWidth, accent, true);
			line(answer, 16, h / 2f - 13f, 29, leftWidth, ink, true);
			line(hint, 16, h / 2f + 5f, 12, leftWidth, muted, false);
			line(card, 16, h / 2f + 28f, 14, leftWidth, ink, true);
			actionLine(t(R.string.widget_ask_read), 16, h / 2f + 46f, leftWidth);
			Bitmap face = WidgetArtwork.face(context, number, deckId);
			// When the deck has no face asset for the number, the back is drawn instead; a null
			// bitmap falls back to a placeholder with the card label.
			card(WidgetDeck.faceAsset(deckId, number) == null ? WidgetArtwork.back(context, deckId) : face, cardX,
					h / 2f, cardHeight, 6f, card);
			// A 28-unit round reset button centered 25 units from the right and bottom edges.
			float reset = w - 25f;
			rounded(new RectF(reset - 14f, h - 39f, reset + 14f, h - 11f), 14f, action);
			drawReset(reset, h - 25f);
			return answer + " · " + hint + " · " + card + " · " + t(R.string.widget_ask_read);
		}

		String moling() {
			surface(false);
			// Avatar is at most 68 units, and the avatarY below centers it in the space above the
			// 59-unit bottom band, never closer than 10 to the top.
			float avatar = Math.min(68f, Math.min(w * 0.42f, h * 0.46f));
			float avatarY = Math.max(10f, (h - 59f - avatar) / 2f);
			image(WidgetArtwork.avatar(context, dark),
					new RectF((w - avatar) / 2f, avatarY, (w + avatar) / 2f, avatarY + avatar), false, 255, null);
			String name = t(dark ? R.string.widget_moling_diandian : R.string.widget_moling_momo);
			centered(name, w / 2f, avatarY + avatar + 19f, 14f, w - 18f, ink, true);
			// Two pills with 10-unit outer margins and a 6-gap: the first spans 10 to w/2-3, the
			// second w/2+3 to w-10.
			float pillWidth = (w - 26f) / 2f;
			pill(t(R.string.widget_moling_voice), 10f, pillWidth, true);
			pill(t(R.string.widget_moling_text), w / 2f + 3f, pillWidth, false);
			return name;
		}

		String today(JSONObject data) {
			surface(false);
			String name = t(R.string.widget_today_name);
			String term = data.optString("solarTerm");
			String date = today("MMMd") + (term.isEmpty() ? "" : " · " + term);
			// line() returns the drawn width, so the date starts 8 units after the name's end,
			// offset by the 15-unit margin.
			float dateX = line(name, 15, 24, 10, w * 0.37f, accent, true) + 15f + 8f;
			line(date, dateX, 24, 10, w - dateX - 15f, muted, false);
			String element = data.optString("element");
			Bitmap seal = WidgetArtwork.seal(context, element);
			// A missing seal gives a stamp size of 0, so the headline gets the full width.
			float stamp = seal == null ? 0f : Math.min(100f, Math.min(w * 0.28f, h * 0.63f));
			if (seal != null) {
				RectF destination = new RectF(w - 15f - stamp, (h - stamp) / 2f, w - 15f, (h + stamp) / 2f);
				// In dark mode the seal is recolored to the element's tint with SRC_IN at alpha
				// 194; in light mode it keeps its own colors at alpha 166.
				image(seal, destination, false, dark ? 194 : 166, dark ? sealInk(element) : null);
			}
			String lead = data.optString("lead", t(R.string.widget_today_lead_fallback));
			float headlineWidth = w - 30f - (stamp == 0f ? 0f : stamp + 7f);
			float size = w < 300f ? 21f : 23f;
			StaticLayout headline = todayHeadline(lead, size, headlineWidth);
			// A headline taller than h - 62 is laid out once more at 18 units; there is no further
			// shrinking beyond the 3-line ellipsis.
			if (headline.getHeight() > h - 62f) headline = todayHeadline(lead, 18f, headlineWidth);
			paintLines(headline, 15f, (h - headline.getHeight()) / 2f);
			String good = data.optString("good", t(R.string.widget_today_good_fallback));
			String careful = data.optString("caution", t(R.string.widget_today_caution_fallback));
			// Each tip column is (w - 54)/2 and the second starts 5 units after the first, so they
			// end at w - 34 and leave room for the arrow at w - 23.
			float column = (w - 30f - 24f) / 2f;
			tip(t(R.string.widget_today_good), good, 15f, column);
			tip(t(R.string.widget_today_caution), careful, 15f + column + 5f, column);
			arrow(w - 15f - 8f, h - 18f, true);
			return name + " · " + date + " · " + lead + " · " + t(R.string.widget_today_good) + " "
					+ good + " · " + t(R.string.widget_today_caution) + " " + careful + " · " + t(R.string.widget_today_open);
		}

		/** For Chinese text, breaks a too-wide headline after its first full-width comma when both halves fit. */
		private StaticLayout todayHeadline(String source, float size, float width) {
			String lead = source;
			// Adding 1 keeps the comma on the first half and turns "not found" into 0; for "A，B"
			// comma is 2, first is "A，" and second is "B".
			int comma = source.indexOf('，') + 1;
			if ("zh".equals(locale.getLanguage()) && comma > 0 && comma < source.length()
					&& measure(source, size, true) > width) {
				String first = source.substring(0, comma);
				String second = source.substring(comma);
				if (measure(first, size, true) <= width && measure(second, size, true) <= width) {
					lead = first + "\n" + second;
				}
			}
			// The inserted newline forces the break that the comma split chose.
			return lines(lead, size, width, 3, ink, true);
		}

		/**
		 * A hero surface gets a diagonal gradient and a plain one gets flat paper; both get a
		 * 1-unit edge stroke inset by 0.5 so the stroke stays inside the clip.
		 */
		private void surface(boolean hero) {
			RectF rect = new RectF(0.5f, 0.5f, w - 0.5f, h - 0.5f);
			if (hero) {
				// Opaque white so the paint's alpha, possibly left by an earlier translucent
				// color, does not fade the gradient.
				paint.setColor(Color.WHITE);
				paint.setShader(new LinearGradient(0, 0, w, h,
						dark ? 0xFF2B2520 : 0xFFFAF5E9, dark ? 0xFF24201C : 0xFFF0E5D1, Shader.TileMode.CLAMP));
				canvas.drawRoundRect(rect, 22f, 22f, paint);
				paint.setShader(null);
			} else {
				rounded(rect, 22f, paper);
			}
			shape(edge, 1f);
			canvas.drawRoundRect(rect, 22f, 22f, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		/**
		 * The kind label takes at most 55% of the column, and the value fills the rest after a
		 * 4-unit gap.
		 */
		private void tip(String kind, String value, float x, float width) {
			float kindWidth = line(kind, x, h - 15, 10, width * 0.55f, accent, false);
			line(value, x + kindWidth + 4, h - 15, 10, width - kindWidth - 4, muted, false);
		}

		private void pill(String label, float x, float width, boolean voice) {
			float center = h - 22f;
			RectF rect = new RectF(x, h - 43, x + width, h - 8);
			rounded(rect, 10f, action);
			// The icon takes 12 units and a 4-unit gap, so icon plus label is centered as one 16 +
			// textWidth group.
			float textWidth = Math.min(width - 23f, measure(label, 11f, true));
			float left = x + (width - (textWidth + 16f)) / 2f;
			shape(accent, 1.15f);
			// The voice pill draws a microphone, the other a keyboard-like box with three dots.
			if (voice) {
				canvas.drawRoundRect(left + 4, center - 11, left + 8, center - 3, 2, 2, paint);
				canvas.drawArc(left + 1, center - 9, left + 11, center + 1, 0, 180, false, paint);
				canvas.drawLine(left + 6, center + 1, left + 6, center + 3, paint);
			} else {
				canvas.drawRoundRect(left, center - 9, left + 12, center + 1, 2, 2, paint);
				canvas.drawLine(left + 3, center - 2, left + 9, center - 2, paint);
				for (int i = 3; i <= 9; i += 3) canvas.drawPoint(left + i, center - 6, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			line(label, left + 16f, center, 11f, textWidth + 1f, ink, true);
		}

		/**
		 * Two backs at -12 and 7 degrees, offset so both stay visible.
		 */
		private void stack(float centerX, float centerY, float height) {
			Bitmap back = WidgetArtwork.back(context, deckId);
			card(back, centerX - 7f, centerY + 3f, height, -12f, "");
			card(back, centerX + 6f, centerY, height, 7f, "");
		}

		/**
		 * Card width is height/1.4; the outer save holds the rotation, and the inner save limits
		 * the clip to the face so the shadow, offset 2 units down, and the outline fall outside
		 * it.
		 */
		private void card(Bitmap face, float cx, float cy, float height, float angle, String label) {
			float cardWidth = height / 1.4f;
			canvas.save();
			canvas.rotate(angle, cx, cy);
			RectF rect = new RectF(cx - cardWidth / 2f, cy - height / 2f,
					cx + cardWidth / 2f, cy + height / 2f);
			RectF shadow = new RectF(rect);
			shadow.offset(0f, 2f);
			rounded(shadow, 6f, dark ? 0x55000000 : 0x24000000);
			Path edge = new Path();
			edge.addRoundRect(rect, 6f, 6f, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(edge);
			if (face == null) {
				rounded(rect, 6f, 0xFFF6EAD1);
				centered(label.isEmpty() ? "◇" : label, cx, cy + 6f, 12f, cardWidth - 8f,
						0xFF913B2C, true);
			} else image(face, rect, true, 255, null);
			canvas.restore();
			shape(0xAAB7A57F, 0.7f);
			canvas.drawRoundRect(rect, 6f, 6f, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.restore();
		}

		private void rounded(RectF rect, float radius, int color) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}

		private void shape(int color, float width) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(width);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(color);
		}

		/**
		 * Cover takes the larger scale and crops to fill; contain takes the smaller and fits
		 * inside; the bitmap is centered in the destination either way.
		 */
		private void image(Bitmap source, RectF destination, boolean cover, int alpha, Integer ink) {
			if (source == null) return;
			float scale = cover
					? Math.max(destination.width() / source.getWidth(), destination.height() / source.getHeight())
					: Math.min(destination.width() / source.getWidth(), destination.height() / source.getHeight());
			float halfWidth = source.getWidth() * scale / 2f, halfHeight = source.getHeight() * scale / 2f;
			paint.setAlpha(alpha);
			// SRC_IN replaces the colors with the tint while keeping the bitmap's alpha shape.
			if (ink != null) paint.setColorFilter(new PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(source, null,
					new RectF(destination.centerX() - halfWidth, destination.centerY() - halfHeight,
							destination.centerX() + halfWidth, destination.centerY() + halfHeight), paint);
			paint.setColorFilter(null);
			paint.setAlpha(255);
		}

		private void style(float size, int color, boolean medium) {
			text.setColor(color);
			text.setTextSize(size);
			text.setTypeface(medium ? this.medium : regular);
			text.setTextLocale(locale);
		}

		/**
		 * Leaves the text paint styled in the ink color at this size.
		 */
		private float measure(String value, float size, boolean medium) {
			style(size, ink, medium);
			return text.measureText(value);
		}

		/**
		 * Shrinks text to fit, but never below 78% of the size, and ellipsizes whatever still
		 * overflows; with size 20, width 100 and a full width of 150, the proportional 13.3 is
		 * raised to 15.6 and the end is then ellipsized.
		 */
		private String fitted(String value, float size, float width, int color, boolean medium) {
			style(size, color, medium);
			float full = text.measureText(value);
			if (full > width) text.setTextSize(Math.max(size * 0.78f, size * width / full));
			return TextUtils.ellipsize(value, text, Math.max(0, width), TextUtils.TruncateAt.END).toString();
		}

		/**
		 * Returns the width actually drawn, which callers use to place the next element.
		 */
		private float line(String value, float x, float baseline, float size, float width, int color, boolean medium) {
			String fit = fitted(value, size, width, color, medium);
			canvas.drawText(fit, x, baseline, text);
			return text.measureText(fit);
		}

		private void centered(String value, float centerX, float baseline, float size, float width, int color, boolean medium) {
			String fit = fitted(value, size, width, color, medium);
			canvas.drawText(fit, centerX - text.measureText(fit) / 2f, baseline, text);
		}

		/**
		 * The width is rounded to whole units and kept at least 1; extra lines past maxLines end
		 * with an ellipsis.
		 */
		private StaticLayout lines(String value, float size, float width, int maxLines, int color, boolean medium) {
			style(size, color, medium);
			return StaticLayout.Builder.obtain(value, 0, value.length(), text, Math.max(1, Math.round(width)))
					.setAlignment(Layout.Alignment.ALIGN_NORMAL)
					.setIncludePad(false)
					.setMaxLines(maxLines)
					.setEllipsize(TextUtils.TruncateAt.END)
					.build();
		}

		private void paragraph(String value, float x, float top, float size, float width, int maxLines, int color, boolean medium) {
			paintLines(lines(value, size, width, maxLines, color, medium), x, top);
		}

		private void paintLines(StaticLayout layout, float x, float top) {
			canvas.save();
			canvas.translate(x, top);
			layout.draw(canvas);
			canvas.restore();
		}

		/**
		 * Reserves 12 units so the arrow, 5 units after the label and 6 wide, fits within the
		 * width.
		 */
		private void actionLine(String label, float x, float baseline, float width) {
			float labelWidth = line(label, x, baseline, 11, width - 12f, accent, true);
			arrow(x + labelWidth + 5f, baseline - 4f, false);
		}

		/**
		 * With up false it draws a right-pointing arrow at height y; with up true, a diagonal
		 * up-right arrow with a corner head.
		 */
		private void arrow(float x, float y, boolean up) {
			shape(accent, 1.2f);
			float head = up ? y - 3f : y;
			float tail = up ? y + 3f : y;
			canvas.drawLine(x, tail, x + 6f, head, paint);
			canvas.drawLine(x + 6f, head, x + 3f, up ? head : y - 3f, paint);
			canvas.drawLine(x + 6f, head, up ? x + 6f : x + 3f, head + 3f, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		private void drawReset(float cx, float cy) {
			shape(accent, 1.25f);
			// A 296-degree arc from 15 degrees, leaving its open end near (cx+4, cy-4), where the
			// two short strokes form the arrowhead.
			canvas.drawArc(cx - 5, cy - 5, cx + 5, cy + 5, 15, 296, false, paint);
			canvas.drawLine(cx + 4, cy - 4, cx + 4, cy - 7, paint);
			canvas.drawLine(cx + 4, cy - 4, cx + 1, cy - 4, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		/**
		 * Dark-mode seal tints; unknown or empty elements get the default tint.
		 */
		private int sealInk(String element) {
			switch (element) {
				case "metal": return 0xFFACACAC;
				case "earth": return 0xFFC7AF94;
				case "wood": return 0xFF9CB9AC;
				case "fire": return 0xFFC08785;
				default: return 0xFF79858A;
			}
		}

		private static float clamp(float value, float min, float max) {
			return Math.max(min, Math.min(max, value));
		}
	}
}
