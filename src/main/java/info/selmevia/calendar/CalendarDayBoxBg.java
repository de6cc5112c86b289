/*
 * Draws one day cell: an optional day number, a red corner triangle, event lines stacked up from
 * the bottom edge, and one icon at the right. Callers fill the public fields (events, colorList,
 * dayNumber, year, month, day, icon ids) before the view draws, and events must be non-null by
 * then. onDraw drives everything: it calls drawEvents in layout mode 1, or updateEventColor
 * otherwise, to choose the event dot, and computeSegment maps event hours onto twelve two-hour
 * slots. Paints, the corner path, pixel margins and icon bounds are static and shared by every
 * cell.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarDayBoxBg extends RelativeLayout {

	private Context context = null;
	public boolean showCornerMark = false;

	/**
	 * Checked in this order by onDraw; only values above 0 count, and -1 means none.
	 */
	public int primaryIconId = -1;
	public int secondaryIconId = -1;
	public int tertiaryIconId = -1;
    public int quaternaryIconId = -1;
	public int dayNumber = -1;

	/**
	 * Only whether this is non-null is tested, as the switch for drawing event lines.
	 */
	public ArrayList<Integer> colorList = null;

	private static Paint cornerPaint = null;
	/**
	 * Built on the first corner draw and reused as is afterwards; resetState does not clear it.
	 */
	private static Path cornerPath = null;
	private static Paint dayNumberPaint = null;
	private Paint bitmapPaint = null;
	private Paint strokePaint = null;

	/**
	 * In dp; converted with AppUtils.dpToPx when used.
	 */
	public static int cornerSize = 8;
	public static float topMargin = 3f;
	public static float leftMargin = 0f;
	/**
	 * Line thickness in dp; resetState restores the value it had at class load.
	 */
	public static float strokeWidth = 3f;
	private static float defaultStrokeWidth = strokeWidth;
	/**
	 * Cleared by resetState; nothing else here reads it.
	 */
	public static boolean needsRefresh = false;

	public ArrayList<EventRecord> events = null;

	private Bitmap bitmap = null;

	private static int iconMaxHeight = 0;
	private static int iconMaxWidth = 0;
	/**
	 * Pixel forms of topMargin and leftMargin; 0 means not yet computed, so after resetState the
	 * next draw converts them again.
	 */
	private static int cachedTopMargin = 0;
	private static int cachedLeftMargin = 0;

	/**
	 * Share of the fitted size given to the event dot; drawIcon uses iconScaleFit times 1.3
	 * instead.
	 */
	private static float iconScale = 0.55F;
	private static float iconScaleFit = iconScale;

	private static int iconX = 0;
	private static int iconY = 0;

	/**
	 * Chosen from events by drawEvents or updateEventColor; -1 means no dot.
	 */
	private int eventIconId = -1;
	private int eventColorId = -1;

	/**
	 * Toggled by disableEventColor and enableEventColor; while false, the event dot is skipped.
	 */
	private boolean useEventColor = true;

	/**
	 * The day this cell shows, used to test whether an event spans it or ends on it.
	 */
	public int year = 0;
	public int month = 0;
	public int day = 0;

	public CalendarDayBoxBg(Context context) {
		super(context);
		// Kept for dp conversions and icon resource lookups during drawing.
		this.context = context;

		/**
		 * For ondraw to run, the View class needs this enabled
		 */
		setWillNotDraw(false);
	}

	public CalendarDayBoxBg(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		/**
		 * For ondraw to run, the View class needs this enabled
		 */
		setWillNotDraw(false);
	}

	public CalendarDayBoxBg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		/**
		 * For ondraw to run, the View class needs this enabled
		 */
		setWillNotDraw(false);
	}

	/**
	 * Rows run from the bottom edge upward: each new row sits 1.8 stroke widths above the last,
	 * because advancePoint moves y up and x back to the left margin.
	 */
	private void drawEvents(Canvas canvas) {

		strokePaint = new Paint();
		int strokePx;

		strokePx = (int) AppUtils.dpToPx(context, strokeWidth);

		strokePaint.setStrokeWidth(strokePx);

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		Paint circlePaint = new Paint();

		if (cachedTopMargin == 0) {
			cachedTopMargin = (int) AppUtils.dpToPx(context, topMargin);
		}
		if (cachedLeftMargin == 0) {
			cachedLeftMargin = (int) AppUtils.dpToPx(context, leftMargin);
		}

		Point linePoint = new Point();
		linePoint.x = 0 + cachedLeftMargin;
		// Half a stroke above the bottom edge, so the first line lies fully inside the view.
		linePoint.y = getHeight() - 0 - strokePx / 2;

		// The left margin is taken off both sides; if that leaves nothing, the full width is used.
		int boxWidth = getWidth() - (cachedLeftMargin << 1);
		if (boxWidth <= 0) {
			boxWidth = getWidth();
		}

		// One color per all-day event, in list order, for the shared all-day row.
		ArrayList<Integer> allDayColorList = new ArrayList<Integer>();
		for (int i = 0; i != events.size(); i++) {
			EventRecord event = events.get(i);
			int colorId;
			colorId = event.getColorId();
			final int calendarColor = ColorUtils.getColor(colorId);

			if (event.allDay == 1L) {
				allDayColorList.add(calendarColor);
			}
		}

		ArrayList<Integer> primaryIconList = new ArrayList<Integer>();
		ArrayList<Integer> primaryColorIdList = new ArrayList<Integer>();
		
		boolean loggedAllDay = false;

		for (int i = 0; i != events.size(); i++) {
			EventRecord event = events.get(i);
			int iconId;
			iconId = event.getIconId();

			if (iconId != -1) {
				primaryColorIdList.add(event.getColorId());
				primaryIconList.add(iconId);
			}

			// Only the first all-day event draws here, putting every all-day color on one row; the
			// else-if below rejects later all-day events, so they add nothing.
			if (event.allDay == 1L && !loggedAllDay) {

				// all-day events share one line, split by calendar color
				if (allDayColorList.size() > 0) {

					int colorDividerWidth = (int) AppUtils.dpToPx(
							context, 1);

					// Sections share the width left after the 1 dp gaps: with boxWidth 100, three
					// all-day events and a 2 px gap, each section is (100 - 4) / 3 = 32 px.
					int colorSectionWidth = (int) ((boxWidth - colorDividerWidth
							* (allDayColorList.size() - 1)) / allDayColorList
							.size());

					for (int colorI = 0; colorI != allDayColorList
							.size(); colorI++) {
						int c = allDayColorList.get(colorI);
						strokePaint.setColor(c);
						canvas.drawLine(linePoint.x, linePoint.y,
								linePoint.x + colorSectionWidth,
								linePoint.y, strokePaint);
						linePoint.x = linePoint.x + colorSectionWidth + colorDividerWidth;
					}

					advancePoint(strokePx, linePoint);

				}

				loggedAllDay = true;

			} else if (event.allDay != 1L || !loggedAllDay) {

				final int calendarColor = ColorUtils.getColor(event
						.getColorId());

				strokePaint.setColor(calendarColor);

				// An event covering this day draws from x 0; it stops at its end slot if it ends
				// today and otherwise runs the full width.
				if (event.spansDay(year, month, day)) {

					linePoint.x = 0;

					strokePaint.setColor(calendarColor);

					boolean endDayIsCurrentDay = false;

					if (AppUtils.sameDay(
							AppUtils.toDayKey(event.endTime),
							AppUtils.dayKey(year, month, day))) {
						endDayIsCurrentDay = true;
					}

					if (endDayIsCurrentDay) {

						EventSegment segment = computeSegment(event, 1);

						canvas.drawLine(linePoint.x, linePoint.y,
								segment.endX, linePoint.y, strokePaint);

					} else {

						canvas.drawLine(linePoint.x, linePoint.y,
								getWidth(), linePoint.y, strokePaint);

					}

					advancePoint(strokePx, linePoint);

				} else if (event.isMultiDay()) {

					// Such an event is drawn with computeSegment type 0 on its own row.
					if (linePoint.x > cachedLeftMargin) {
						advancePoint(strokePx, linePoint);
					}

					EventSegment segment = computeSegment(event, 0);

					canvas.drawLine(segment.startX, linePoint.y,
							segment.endX, linePoint.y, strokePaint);

					advancePoint(strokePx, linePoint);

				} else {

					// No advance here, so consecutive single-day events share one row, each placed
					// by its hours.
					EventSegment segment = computeSegment(event, 0);

					canvas.drawLine(segment.startX, linePoint.y,
							segment.endX, linePoint.y, strokePaint);

				}

			}
		}

		// icon
		if (primaryIconList.size() > 0) {
			// onDraw draws the dot of eventIconId, tinted with the colour of eventColorId.
			eventIconId = primaryIconList.get(0);
			// Only the first event with an icon id counts; later ones are ignored.
			eventColorId = primaryColorIdList.get(0);
		} else {
			eventIconId = -1;
			eventColorId = -1;
		}
	}

	// eventType 0: from the start hour on, 1: up to the end hour, other: the event's own span
	private EventSegment computeSegment(EventRecord event, int eventType) {

		EventSegment result = new EventSegment();

		int width = getWidth();
		// Twelve boxes of two hours each span the width: at width 120 a box is 10 px.
		int boxSize = (int) (width / 12f);

		int startX = 0;
		int endX = 0;

		int segW = 1;

		// All-day events cover the full width whatever eventType is.
		if (event.allDay == 1L) {

			segW = width;
			startX = 0;
			endX = segW;

		} else {

			Calendar calStart = Calendar.getInstance();
			calStart.setTimeInMillis(event.startTime);

			Calendar calEnd = Calendar.getInstance();
			calEnd.setTimeInMillis(event.endTime);

			boolean sameDay = false;
			sameDay = (calStart.get(Calendar.DAY_OF_YEAR) == calEnd
					.get(Calendar.DAY_OF_YEAR))
					&& (calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR));

			int startHour = calStart.get(Calendar.HOUR_OF_DAY);
			int endHour = calEnd.get(Calendar.HOUR_OF_DAY);

			// An end at half past or later counts as the next hour: 13:40 becomes 14.
			int minute = calEnd.get(Calendar.MINUTE);
			if (minute >= 30) {
				if (endHour != 24) {
					endHour = endHour + 1;
				}
			}

			int startW = startHour;
			int endW = endHour;

			// Hours become two-hour slots, with halves rounded up: 9:00 to 13:40 gives slots 5 and
			// 7, so at width 120 the line runs from 50 to 70 px.
			startW = roundHalf(startW);
			endW = roundHalf(endW);

			segW = endW - startW;

			// An event inside one slot, such as 9:00 to 9:10, still gets one slot.
			if (segW == 0) {
				segW = 1;
			}

			if (!sameDay) {
				// Type 0 runs from the start slot toward slot 13: a start at 20:00 gives slot 10
				// and a length of 3. Type 1 runs from 0 to the end slot: an end at 9:40 gives 0 to
				// slot 5.
				if (eventType == 0) {
					startX = startW;
					endW = 24 / 2 + 1 - startW;
				} else if (eventType == 1) {
					startX = 0;
					endW = endW;
				} else {
					startX = startW;
					endW = segW;
				}

				// end > 0:00 && end < 1:00
				if (endW == 0) {
					// An end at 0:20 gives slot 0, which is raised here to 1.
					endW = 1;
				}

				segW = endW;

			} else {
				startX = startW;
			}

			segW = (int) (segW * boxSize);

			startX = (int) (startX * boxSize);
			endX = startX + segW;
		}

		result.width = segW;
		result.startX = startX;
		result.endX = endX;

		return result;
	}

	/**
	 * Math.round on the half, so 8 gives 4, 9 gives 5 and 23 gives 12.
	 */
	private static int roundHalf(int number) {
		return (int) (Math.round(number / 2.0f));
	}

	private static void advancePoint(int strokePx, Point linePoint) {

		// Each new row starts again at the left margin.
		linePoint.x = cachedLeftMargin;
		linePoint.y = linePoint.y - (int) (strokePx * 1.8f);
	}

	/**
	 * Fits the bitmap to the tighter of the two ratios, takes 0.55 of that and then 1.3 times
	 * more: a 40 by 40 icon in a 100 by 100 cell (bounds 66 by 45) scales by 1.125 × 0.55 × 1.3 ≈
	 * 0.80 to 32 px and lands at 63, 58 with a margin of 5.
	 */
	private void drawIcon(Canvas canvas, int resId) {
		try {

			bitmapPaint = new Paint();

			bitmap = BitmapFactory.decodeResource(getResources(), resId);

			double targetScale;

			float width = iconMaxWidth;
			float height = iconMaxHeight;

			double ratioH = height / bitmap.getHeight();
			double ratioW = width / bitmap.getWidth();

			if (ratioH < ratioW) {
				targetScale = ratioH * iconScaleFit;

			} else {
				// ratioW <= ratioH
				targetScale = iconScaleFit * ratioW;
			}
			targetScale = targetScale * 1.3F;

			int scaledWidth = (int) (bitmap.getWidth() * targetScale);
			int scaledHeight = (int) (targetScale * bitmap.getHeight());

			bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight,
					false);

			final int margin = (int) ((float) iconMaxWidth / 13F);

			// Only iconSide 1 puts the icon at the top right; every other value, 0 included, puts
			// it at the bottom right with twice the margin below it.
			if (AppSettings.iconSide != 0 && AppSettings.iconSide == 1) {
				// top
				iconX = getWidth() - scaledWidth - margin;
				iconY = margin;
			} else {
				// bottom by default
				iconX = getWidth() - scaledWidth - margin;
				iconY = getHeight() - scaledHeight - (margin << 1);
			}

			canvas.drawBitmap(bitmap, iconX, iconY, bitmapPaint);
		} catch (Exception ex) {
			// A failed decode or scale is printed and the icon skipped.
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Recomputed from this cell's size on every draw before any icon use, so the shared
		// statics hold the current cell's bounds.
		iconMaxWidth = (int) (getWidth() / 1.5F);
		iconMaxHeight = (int) (getHeight() / 2.2);
		
		if (AppSettings.isLargeLayout()) {
			iconMaxWidth = (int) (iconMaxWidth * 1.2F);
			iconMaxHeight = (int) (iconMaxHeight * 1.2F);
		}

		// day number start

		boolean drawNumbers = false;

		// The number is drawn only when dayNumber is not -1.
		if (dayNumber != -1 && dayNumber != -1) {
			drawNumbers = true;
		}

		if (drawNumbers) {

			if (dayNumberPaint == null) {
				dayNumberPaint = new Paint();
				dayNumberPaint.setStyle(Paint.Style.FILL);
				dayNumberPaint.setColor(Color.GRAY);
				dayNumberPaint.setTypeface(Typeface.create(
						Typeface.SANS_SERIF, Typeface.ITALIC));
				dayNumberPaint.setAntiAlias(true);
			}

			float boxWidth = getWidth() / 5f;

			String numberStr = "";

			numberStr = "" + AppUtils.formatDayNumber(dayNumber);

			final String maxString = "00";

			float textSize = 48;
			Paint p = dayNumberPaint;
			p.setTextSize(textSize);
			Rect bounds = new Rect();
			p.getTextBounds(maxString, 0, maxString.length(), bounds);
			// The size is scaled so "00" fills a fifth of the width: at width 100 the target is 20
			// px, and if "00" measures 40 px at size 48, the size becomes 24.
			textSize = 48 * boxWidth / bounds.width();
			p.setTextSize(textSize);
			p.getTextBounds(maxString, 0, maxString.length(), bounds);
			float x = 0.2f * boxWidth;
			// A baseline at half of the height plus the text height centers the digits vertically;
			// x sits a fifth of a box in from the left.
			float y = ((float) bounds.height() + getHeight()) / 2f;

			canvas.drawText(numberStr, x, y, dayNumberPaint);

		}
		// day number end

		if (showCornerMark) {

			// A right triangle with legs of cornerSize dp in the top-left corner.
			if (cornerPaint == null) {
				cornerPaint = new Paint();
				cornerPaint.setStyle(Paint.Style.FILL);
				cornerPaint.setColor(Color.RED);

				int cornerWidth = (int) AppUtils.dpToPx(context,
						CalendarDayBoxBg.cornerSize);

				int startX = 0;
				int startY = 0;

				Point p1 = new Point();
				p1.x = startX;
				p1.y = startY;

				Point p2 = new Point(p1.x + cornerWidth, p1.y);

				Point p3 = new Point(p1.x, p1.y + cornerWidth);

				Path path = new Path();
				path.moveTo(p1.x, p1.y);

				path.lineTo(p2.x, p2.y);
				path.lineTo(p3.x, p3.y);

				cornerPath = path;
			}

			canvas.drawPath(cornerPath, cornerPaint);

		}

		// Lines are drawn only in layout mode 1 with colorList set; otherwise updateEventColor
		// still picks the event dot.
		if (colorList != null && AppSettings.layoutMode == 1) {
			drawEvents(canvas);
		} else {
			updateEventColor();
		}

		// The first icon id above 0 wins; if its resource lookup gives -1, nothing is drawn and
		// the lower ids are not tried.
		if (primaryIconId > 0) {

			// primary

			int resId = AppUtils.getIconResId(context, primaryIconId);

			if (resId != -1) {

				drawIcon(canvas, resId);

			}

		} else if (secondaryIconId > 0) {

			// secondary

			int resId = AppUtils.getIconResId(context, secondaryIconId);

			if (resId != -1) {

				drawIcon(canvas, resId);

			}

		} else if (tertiaryIconId > 0) {

			// tertiary

			int resId = AppUtils.getIconResId(context, tertiaryIconId);

			if (resId != -1) {

				drawIcon(canvas, resId);

			}

		} else if (quaternaryIconId > 0) {

            // quaternary

            int resId = AppUtils.getIconResId(context, quaternaryIconId);

            if (resId != -1) {

                drawIcon(canvas, resId);

            }

        } else if (useEventColor && eventIconId != -1) {

			try {

				int eventDotResId = 0;

				eventDotResId = AppUtils.getIconResId(context, eventIconId);

				bitmapPaint = new Paint();

				// With tint enabled and set, the dot keeps its own colors; otherwise the color
				// theme is applied and the dot is recolored.
				if (AppSettings.isTintEnabled && AppSettings.isTintSet) {
					// tint already applied
				} else {
					AppSettings.applyColorTheme();
					// SRC_IN keeps the dot's shape and replaces its pixels with the colour of colour id eventColorId.
					bitmapPaint.setColorFilter(new PorterDuffColorFilter(ColorUtils.getColor(eventColorId),
							PorterDuff.Mode.SRC_IN));
				}

				bitmap = BitmapFactory.decodeResource(getResources(),
						eventDotResId);

				double targetScale;

				float width = iconMaxWidth;
				float height = iconMaxHeight;

				double ratioH = height / bitmap.getHeight();
				double ratioW = width / bitmap.getWidth();

				// Same fit as drawIcon but with 0.55 only and a margin of a tenth of iconMaxWidth,
				// so the dot comes out smaller than the other icons.
				if (ratioH < ratioW) {
					targetScale = ratioH * iconScale;

				} else {
					// ratioW <= ratioH
					targetScale = iconScale * ratioW;
				}

				int scaledWidth = (int) (bitmap.getWidth() * targetScale);
				int scaledHeight = (int) (targetScale * bitmap.getHeight());

				bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth,
						scaledHeight, false);

				final int margin = (int) ((float) iconMaxWidth / 10F);

				if (AppSettings.iconSide != 0 && AppSettings.iconSide == 1) {
					// top
					iconX = getWidth() - scaledWidth - margin;
					iconY = margin;
				} else {
					// bottom by default
					iconX = getWidth() - scaledWidth - margin;
					iconY = getHeight() - scaledHeight - (margin << 1);
				}

				canvas.drawBitmap(bitmap, iconX, iconY, bitmapPaint);


			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		super.onDraw(canvas);
	}

	/**
	 * Picks the event dot the way drawEvents does, without drawing any lines.
	 */
	private void updateEventColor() {

		ArrayList<Integer> primaryIconList = new ArrayList<Integer>();
		ArrayList<Integer> primaryColorIdList = new ArrayList<Integer>();
		for (int i = 0; i != events.size(); i++) {
			EventRecord event = events.get(i);
			int iconId;
			iconId = event.getIconId();

			if (iconId != -1) {
				primaryColorIdList.add(event.getColorId());
				primaryIconList.add(iconId);
			}

		}

		// icon
		if (primaryIconList.size() > 0) {
			eventIconId = primaryIconList.get(0);
			eventColorId = primaryColorIdList.get(0);
		} else {
			eventIconId = -1;
			eventColorId = -1;
		}
	}

	public final void disableEventColor() {
		useEventColor = false;
	}

	public final void enableEventColor() {
		useEventColor = true;
	}

	/**
	 * Clears the cached pixel margins so the next draw converts them again, and restores
	 * strokeWidth to its value at class load.
	 */
	public static void resetState() {
		cachedTopMargin = 0;
		cachedLeftMargin = 0;
		strokeWidth = defaultStrokeWidth;
		needsRefresh = false;
	}

	/** A line's horizontal span in pixels. */
	static class EventSegment {
		int width;
		int startX;
		int endX;
	}

}
