/*
 * Renders a watch face described by a parsed config file onto a Canvas, one layer at a time.
 * attach must run first: it creates the paints, the TextParser, the restricted Lua globals and
 * both battery monitors. onFileLoad then uses these to run the optional script, parse the file and
 * preload each layer's image or font into maps keyed by path or font name. When not interactive,
 * draw sets the calendar to now and calls drawLayers. drawLayers clones each layer, lets
 * TextParser fill in its values, dispatches it to the matching draw helper, then applies the round
 * mask. scale and centerX/centerY are set once per frame and read by every helper, so layer
 * coordinates are in a 512-unit space measured from the face centre.
 */
package com.obdemex.watchface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;

import com.obdemex.util.CollectionUtil;
import com.obdemex.util.MathUtil;
import com.obdemex.util.NullUtil;
import com.obdemex.util.RegexHelper;
import com.obdemex.watchxml.error.WatchFormatException;
import com.obdemex.watchxml.error.WatchLoadException;
import com.obdemex.watchxml.error.WatchMessageException;
import com.obdemex.watchxml.error.WatchParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A {@link WatchFace} that loads a given {@link WatchFile}.
 * <br/>The actual View is implemented via the draw method.
 *
 */
public class WatchFaceRenderer extends WatchFace {

	private BatteryMonitor batteryMonitor;
	private BatteryMonitor secondaryBatteryMonitor;
	private TextPaint textPaint;
	private Paint shapePaint;
	/**
	 * Written by drawText and drawRing from the current textPaint; textBaseline reads it, so it
	 * must be refreshed after the paint's size or typeface changes.
	 */
	private Paint.FontMetrics fontMetrics;
	private TextParser textParser;
	private int centerX;
	private int centerY;
	private File configFile;
	private WatchFile config;
	/**
	 * Keyed by layer path, so layers that use the same image share one Drawable; a value is null
	 * when Drawable.createFromPath could not decode the file.
	 */
	private HashMap<String, Drawable> drawables;
	private HashMap<String, Typeface> typefaces;
	/**
	 * Created and restricted in attach; the face script run by loadScript and the expressions run
	 * by evaluate share these globals.
	 */
	Globals luaGlobals;
	/**
	 * Canvas width divided by 512, reset at the start of every frame in drawLayers.
	 */
	float scale;

	/**
	 * Draws an IMAGE or IMAGE_COND layer, returning early when there is no path, no decoded
	 * drawable, no grid data for a conditional image, or the display mode excludes the current
	 * ambient state.
	 */
	private void drawImage(Canvas canvas, Rect bounds, Layer myLayer) {
		if (myLayer == null || NullUtil.isEmpty(myLayer.path)) {
			return;
		}
		if (drawables.get(myLayer.path) == null) {
			return;
		}
		if ((myLayer.type == LayerType.IMAGE_COND)
				&& (NullUtil.isNull(myLayer.cond_value) || NullUtil
				.isEmpty(myLayer.condGrid))) {
			return;
		}
		if (myLayer.display == DisplayMode.NEVER) {
			return;
		} else if (myLayer.display == DisplayMode.BRIGHT_ONLY && ambient) {
			return;
		} else if (myLayer.display == DisplayMode.DIMMED_ONLY && !ambient) {
			return;
		}
		Drawable layerDrawable = drawables.get(myLayer.path);
		float myLayerWidth = myLayer.getWidth() * scale;
		float myLayerHeight = myLayer.getHeight() * scale;
		float myLayerX = myLayer.getX() * scale;
		float myLayerY = myLayer.getY() * scale;
		canvas.save();

		// cond_value is 1-based, so value 1 selects the first cell of the grid.
		int cellOffset = myLayer.cond_value - 1;
		int numColumns = 1;
		int numRows = 1;
		String condGrid = myLayer.condGrid;
		float cellLeft;
		float cellTop;
		float cellRight;
		float cellBottom;

		if (myLayer.type == LayerType.IMAGE_COND) {
			// the image is a "<columns>x<rows>" grid; only the cell for cond_value is shown
			String[] condGridParts = condGrid.split("x");
			try {
				// On a NumberFormatException the error is logged and any count not yet parsed
				// stays 1, so the sheet is treated as a single row or column.
				numColumns = Integer.parseInt(condGridParts[0]);
				numRows = Integer.parseInt(condGridParts[1]);
			} catch (NumberFormatException e) {
				Log.e(getClass().getCanonicalName(),
						"cond_grid parse error", e);
			}
			// Cells are numbered row by row. For example, grid "3x2" with cond_value 5 gives
			// offset 4, column 4 % 3 = 1 and row 4 / 3 = 1, so a 100-unit-wide cell starts at left
			// 100.
			cellLeft = myLayerWidth * (cellOffset % numColumns);
			cellTop = myLayerHeight * (cellOffset / numColumns);
			cellRight = cellLeft + myLayerWidth;
			cellBottom = cellTop + myLayerHeight;
			float cellCenterX = myLayerWidth / 2 + cellLeft;
			float cellCenterY = myLayerHeight / 2 + cellTop;

			// Shifts the sheet so the chosen cell's centre lands at the face centre plus the
			// layer's x/y offset. Rotation then turns about that cell's centre, not the sheet's.
			canvas.translate(myLayerX + (centerX - cellCenterX),
					myLayerY + (centerY - cellCenterY));
			if (myLayer.getRotationAngle() != 0) {
				canvas.rotate(myLayer.getRotationAngle(),
						cellCenterX, cellCenterY);
			}
			// The clip hides every other cell of the sheet; it is undone by the canvas.restore at
			// the end of this method.
			canvas.clipRect(cellLeft, cellTop, cellRight, cellBottom);
			// The bounds cover the whole sheet of numColumns by numRows cells, starting at the
			// local origin.
			layerDrawable.setBounds(0, 0, (int) myLayerWidth * numColumns,
					(int) myLayerHeight * numRows);

		} else {
			// The bounds are centred on the local origin, so after this translate the rotation
			// below turns the image about its own centre.
			float[] offsets = anchorOffset(myLayerWidth, myLayerHeight, myLayer.alignment);
			canvas.translate(myLayerX + offsets[0], myLayerY + offsets[1]);
			layerDrawable.setBounds((int) -myLayerWidth / 2,
					(int) -myLayerHeight / 2, (int) myLayerWidth / 2,
					(int) myLayerHeight / 2);
			if (myLayer.getRotationAngle() != 0) {
				canvas.rotate(myLayer.getRotationAngle(), 0, 0);
			}
		}

		// Skew is applied after the translate and rotate, so it acts in the layer's local frame.
		if (myLayer.skew_x != 0 || myLayer.skew_y != 0) {
			canvas.skew(myLayer.skew_x, myLayer.skew_y);
		}

		// Alpha and colour filter are set on every draw because one Drawable may be shared by
		// several layers with different opacity or colour. White means no tint, so the filter is
		// cleared to drop any earlier layer's tint.
		layerDrawable.setAlpha(MathUtil.toAlphaValue(myLayer.getOpacity()));
		if (myLayer.color != null && !myLayer.color.equals(WatchColor.WHITE)) {
			layerDrawable.setColorFilter(myLayer.color.getValue(),
					PorterDuff.Mode.MULTIPLY);
		} else {
			layerDrawable.clearColorFilter();
		}
		// Bitmap filtering is turned off in ambient mode.
		layerDrawable.setFilterBitmap(!ambient);
		layerDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * Returns the canvas point where an item's centre must go so that the named corner or edge
	 * sits on the face centre. For example, TOP_LEFT with width 100 and centerX 200 gives x 250,
	 * putting the item's left edge at 200. An alignment matching none of the nine cases, null
	 * included, leaves {0, 0}.
	 */
	private float[] anchorOffset(float width, float height, Alignment alignment) {
		float[] offsets = new float[2];
		if (alignment == Alignment.TOP_LEFT) {
			offsets[0] = centerX + width / 2;
			offsets[1] = centerY + height / 2;
		} else if (alignment == Alignment.TOP_CENTER) {
			offsets[0] = centerX;
			offsets[1] = centerY + height / 2;
		} else if (alignment == Alignment.TOP_RIGHT) {
			offsets[0] = centerX - width / 2;
			offsets[1] = centerY + height / 2;
		} else if (alignment == Alignment.MIDDLE_LEFT) {
			offsets[0] = centerX + width / 2;
			offsets[1] = centerY;
		} else if (alignment == Alignment.MIDDLE_CENTER) {
			offsets[0] = centerX;
			offsets[1] = centerY;
		} else if (alignment == Alignment.MIDDLE_RIGHT) {
			offsets[0] = centerX - width / 2;
			offsets[1] = centerY;
		} else if (alignment == Alignment.BOTTOM_LEFT) {
			offsets[0] = centerX + width / 2;
			offsets[1] = centerY - height / 2;
		} else if (alignment == Alignment.BOTTOM_CENTER) {
			offsets[0] = centerX;
			offsets[1] = centerY - height / 2;
		} else if (alignment == Alignment.BOTTOM_RIGHT) {
			offsets[0] = centerX - width / 2;
			offsets[1] = centerY - height / 2;
		}
		return offsets;
	}

	/**
	 * Does nothing without a config or layers. Otherwise it sets the per-frame geometry, paints
	 * the background and draws every layer in list order, so later layers cover earlier ones.
	 */
	private void drawLayers(Canvas canvas, Rect bounds) {
		if (config == null || CollectionUtil.isEmpty(config.layers)) {
			return;
		}

		// For example, a 320-pixel-wide canvas gives scale 0.625, so a layer x of 100 becomes 62.5
		// pixels.
		scale = canvas.getWidth() / 512f;

		centerX = (bounds.right - bounds.left) / 2;
		centerY = (bounds.bottom - bounds.top) / 2;
		if (NullUtil.isEmpty(config.bgColor)) {
			canvas.drawColor(Color.BLACK);
		} else {
			// Color.parseColor throws IllegalArgumentException on a string it cannot parse; that
			// escapes to draw's catch and ends the frame.
			canvas.drawColor(Color.parseColor(config.bgColor));
		}
		for (int i = 0; i < config.layers.size(); i++) {
			try {
				// The clone lets applyAttributes change this frame's copy without altering the
				// stored layer, so every frame starts from the loaded values. Each caught
				// exception skips only this layer.
				Layer myLayer = (Layer) config.layers.get(i).clone();
				textParser.applyAttributes(myLayer);
				if (LayerType.IMAGE == myLayer.type) {
					drawImage(canvas, bounds, myLayer);
				} else if (LayerType.TEXT == myLayer.type) {
					drawText(canvas, bounds, myLayer);
				} else if (LayerType.SHAPE == myLayer.type) {
					drawShape(canvas, bounds, myLayer);
				} else if (LayerType.TEXT_CURVED == myLayer.type) {
					drawText(canvas, bounds, myLayer);
				} else if (LayerType.TEXT_RING == myLayer.type) {
					drawText(canvas, bounds, myLayer);
				} else if (LayerType.MARKERS == myLayer.type) {
					drawMarkers(canvas, bounds, myLayer);
				} else if (LayerType.MARKERS_HM == myLayer.type) {
					drawMarkers(canvas, bounds, myLayer);
				} else if (LayerType.IMAGE_COND == myLayer.type) {
					drawImage(canvas, bounds, myLayer);
				}
			} catch (CloneNotSupportedException e) {
				Log.e(getClass().getCanonicalName(), e.getMessage(), e);
			} catch (WatchMessageException e) {
				Log.e(getClass().getCanonicalName(), "Layer " + i + " not parsed:" + e.getMessage(), e);
			} catch (WatchParseException e) {
				Log.e(getClass().getCanonicalName(), "Layer " + i + " not parsed:" + e.getMessage(), e);
			} catch (WatchFormatException e) {
				Log.e(getClass().getCanonicalName(), "Layer " + i + " not parsed:" + e.getMessage(), e);
			}
		}

		// Runs after all layers, so the mask covers anything drawn outside the round area.
		drawMask(canvas, bounds);
	}

	/**
	 * Draws TEXT, TEXT_CURVED and TEXT_RING layers. Empty text is rejected only for the first two,
	 * because a ring's labels come from ring_type instead.
	 */
	private void drawText(Canvas canvas, Rect bounds, Layer myLayer) {
		if (myLayer == null) {
			return;
		} else if (myLayer.type == LayerType.TEXT
				&& NullUtil.isEmpty(myLayer.text)) {
			return;
		} else if (myLayer.type == LayerType.TEXT_CURVED
				&& NullUtil.isEmpty(myLayer.text)) {
			return;
		}
		if (myLayer.display == DisplayMode.NEVER) {
			return;
		} else if (myLayer.display == DisplayMode.BRIGHT_ONLY && ambient) {
			return;
		} else if (myLayer.display == DisplayMode.DIMMED_ONLY && !ambient) {
			return;
		}

		// textPaint is shared by all text layers, so reset drops the previous layer's typeface and
		// colour. Anti-aliasing is off only when the device is both ambient and low-bit.
		textPaint.reset();
		textPaint.setAntiAlias(!ambient || !lowBitAmbient);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(scale * myLayer.text_size);
		// restoreToCount with this count undoes both the save and the optional saveLayerAlpha
		// below.
		int saveCount = canvas.save();
		if (myLayer.skew_x != 0 || myLayer.skew_y != 0) {
			canvas.skew(myLayer.skew_x, myLayer.skew_y);
		}

		// Opacity 100 draws directly; any other value draws into an offscreen layer that is
		// composited with that alpha.
		if (myLayer.getOpacity() != 100) {
			canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right,
					bounds.bottom,
					MathUtil.toAlphaValue(myLayer.getOpacity()),
					Canvas.ALL_SAVE_FLAG);
		}

		if (!NullUtil.isEmpty(myLayer.font)) {
			Typeface myFont = typefaces.get(myLayer.font);
			if (myFont != null) {
				textPaint.setTypeface(myFont);
			}
		}

		String textToDraw;
		if (myLayer.textCase == TextCase.LOWER_CASE) {
			textToDraw = myLayer.text.toLowerCase();
		} else if (myLayer.textCase == TextCase.UPPER_CASE) {
			textToDraw = myLayer.text.toUpperCase();
		} else {
			textToDraw = myLayer.text;
		}

		// The dimmed colour is used only in ambient mode when it is set. If no colour applies, the
		// paint keeps the black it gets from reset.
		if (ambient && (myLayer.color_dim != null)) {
			textPaint.setColor(myLayer.color_dim.getValue());
		} else {
			if (myLayer.color != null) {
				textPaint.setColor(myLayer.color.getValue());
			}
		}

		fontMetrics = textPaint.getFontMetrics();
		float textWidth = textPaint.measureText(textToDraw);
		// Ascent is negative, so the sum is usually negative: ascent -30 and descent 8 give -22,
		// and this is the height anchorOffset receives.
		float textHeight = fontMetrics.descent + fontMetrics.ascent;
		float[] offsets = anchorOffset(textWidth, textHeight, myLayer.alignment);
		canvas.translate(offsets[0] + scale * myLayer.getX(), offsets[1] + scale * myLayer.getY());

		// Curved text always gets an extra 90 degrees, which moves the point where the circular
		// path starts.
		if (myLayer.type == LayerType.TEXT_CURVED) {
			canvas.rotate(myLayer.getRotationAngle() + 90, 0, 0);
		} else if (myLayer.getRotationAngle() != 0) {
			canvas.rotate(myLayer.getRotationAngle(), 0, 0);
		}

		// textBaseline centres the top-to-bottom box on y 0. For example, top -40 and bottom 10
		// give (-10 - 40) / 2 + 40 = 15.
		float textPos = textBaseline();
		if (myLayer.type == LayerType.TEXT) {
			canvas.drawText(textToDraw, 0, textPos, textPaint);
		} else if (myLayer.type == LayerType.TEXT_CURVED) {
			if (myLayer.radius > 0) {
				Path textPath = new Path();
				Path.Direction direction = Path.Direction.CW;

				// For DOWN the canvas is flipped half a turn and the circle is traced
				// counter-clockwise, so the text runs the opposite way around the ring.
				if (myLayer.curveDir == Direction.DOWN) {
					canvas.rotate(180, 0, 0);
					direction = Path.Direction.CCW;
				}
				// Text flows along a circle of the layer radius about the anchored origin; a
				// radius of 0 or less draws nothing.
				textPath.addCircle(0, 0, myLayer.radius * scale, direction);
				canvas.drawTextOnPath(textToDraw, textPath, 0, 0, textPaint);
			}
		} else if (myLayer.type == LayerType.TEXT_RING) {
			if (!NullUtil.isEmpty(myLayer.ring_type)) {
				// drawRing reuses the size, typeface and colour already set on textPaint above.
				drawRing(canvas, bounds, myLayer);
			}
		}
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Image paths are resolved under "images/" in the config file's directory.
	 */
	private Drawable loadImage(String imagePath) {
		File absoluteFile = new File(getFaceDirectory(), "images/" + imagePath);
		String absolutePath = absoluteFile.getAbsolutePath();
		return Drawable.createFromPath(absolutePath);
	}

	/**
	 * Only when showSeconds is set: the clip keeps the area outside a circle whose diameter is the
	 * bounds height. Filling that area with the background colour hides layer content beyond the
	 * round face. Runs only from drawLayers, after config was checked for null.
	 */
	private void drawMask(Canvas canvas, Rect bounds) {
		if (showSeconds) {
			Path p = new Path();
			p.addCircle(centerX, centerY, bounds.height() / 2f, Path.Direction.CW);
			canvas.clipPath(p, Region.Op.DIFFERENCE);

			if (NullUtil.isEmpty(config.bgColor)) {
				canvas.drawColor(Color.BLACK);
			} else {
				canvas.drawColor(Color.parseColor(config.bgColor));
			}
		}
	}

	/**
	 * Draws a ring of labels built from ring_type, spread evenly over the layer's angle span. A
	 * ring_type that does not split into exactly two parts on "-" draws nothing.
	 */
	private void drawRing(Canvas canvas, Rect bounds, Layer myLayer) {
		canvas.save();

		String[] ringTypeParts = myLayer.ring_type.split("-");
		// Labels listed here, comma-separated, are drawn as empty strings but keep their slot on
		// the ring.
		List<String> hideTextParts = Arrays.asList(myLayer.hide_text.split(","));
		if (CollectionUtil.isEmpty(ringTypeParts) || ringTypeParts.length != 2) {
			canvas.restore();
			return;
		}

		List<String> text = new ArrayList<String>();
		RegexHelper regexHelper = new RegexHelper("\\d+\\-\\d+$");
		// A numeric range such as "1-12" yields the labels "1" through "12". If parsing fails,
		// first and last stay 0 and the list holds only "0".
		if (regexHelper.containsMatch(myLayer.ring_type)) {
			int first = 0, last = 0;
			try {
				first = Integer.parseInt(ringTypeParts[0]);
				last = Integer.parseInt(ringTypeParts[1]);
			} catch (NumberFormatException e) {
				Log.e(getClass().getCanonicalName(), e.getMessage(), e);
			}
			for (int n = first; n <= last; n++) {
				text.add(String.valueOf(n));
			}
		} else if ("I-XII".equals(myLayer.ring_type)) {
			text.add("I");
			text.add("II");
			text.add("III");
			text.add("IV");
			text.add("V");
			text.add("VI");
			text.add("VII");
			text.add("VIII");
			text.add("IX");
			text.add("X");
			text.add("XI");
			text.add("XII");
		} else if ("Mo-Su".equals(myLayer.ring_type)) {
			// Index 0 is appended last, so the ring runs from index 1 through 6 and ends with
			// index 0; "Mon-Sun" does the same with the long names.
			text.add(textParser.shortDayNames[1]);
			text.add(textParser.shortDayNames[2]);
			text.add(textParser.shortDayNames[3]);
			text.add(textParser.shortDayNames[4]);
			text.add(textParser.shortDayNames[5]);
			text.add(textParser.shortDayNames[6]);
			text.add(textParser.shortDayNames[0]);
		} else if ("Mon-Sun".equals(myLayer.ring_type)) {
			text.add(textParser.weekdayNames[1]);
			text.add(textParser.weekdayNames[2]);
			text.add(textParser.weekdayNames[3]);
			text.add(textParser.weekdayNames[4]);
			text.add(textParser.weekdayNames[5]);
			text.add(textParser.weekdayNames[6]);
			text.add(textParser.weekdayNames[0]);
		} else if ("Jan-Dec".equals(myLayer.ring_type)) {
			text.add(textParser.monthNames[0]);
			text.add(textParser.monthNames[1]);
			text.add(textParser.monthNames[2]);
			text.add(textParser.monthNames[3]);
			text.add(textParser.monthNames[4]);
			text.add(textParser.monthNames[5]);
			text.add(textParser.monthNames[6]);
			text.add(textParser.monthNames[7]);
			text.add(textParser.monthNames[8]);
			text.add(textParser.monthNames[9]);
			text.add(textParser.monthNames[10]);
			text.add(textParser.monthNames[11]);
		}

		if (!CollectionUtil.isEmpty(text)) {
			// The span is angle_end minus angle_start, and 0 means a full circle. For example, a
			// span of 360 with 12 labels and show_every 2 gives 60 degrees per shown label, and
			// only labels 2, 4, …, 12 are drawn.
			int parts = myLayer.angle_end - myLayer.angle_start;
			if (parts == 0) {
				parts = 360;
			}
			float angle = parts * myLayer.show_every * 1f / text.size();
			fontMetrics = textPaint.getFontMetrics();
			// In rotated modes the canvas is first turned one step, then turned again after each
			// drawn label. Every label is drawn at the top of the turned canvas.
			if (myLayer.rotatedText != RotatedText.UPRIGHT) {
				canvas.rotate(angle, 0, 0);
			}
			float radius = myLayer.radius * scale;
			for (int i = 0; i < text.size(); i++) {
				if ((i + 1) % myLayer.show_every == 0) {
					String textToDraw = text.get(i);
					if (!CollectionUtil.isEmpty(hideTextParts) && hideTextParts.contains(textToDraw)) {
						textToDraw = "";
					}
					float textHeight = fontMetrics.descent + fontMetrics.ascent;
					if (myLayer.rotatedText != RotatedText.UPRIGHT) {
						// The item's centre is at y -radius. ROTATE_INVERSE turns every item half a
						// turn about it, ROTATE_UPRIGHT only those on the lower half of the ring.
						float itemAngle = (i + 1) * angle / myLayer.show_every % 360;
						boolean turned = myLayer.rotatedText == RotatedText.ROTATE_INVERSE
								|| (myLayer.rotatedText == RotatedText.ROTATE_UPRIGHT && itemAngle > 90 && itemAngle < 270);
						if (turned) {
							canvas.rotate(180, 0, -radius);
						}
						// With textHeight -22 the baseline sits at -radius + 11, which centres the
						// glyphs vertically on the ring point.
						canvas.drawText(textToDraw, 0, -radius - textHeight / 2, textPaint);
						if (turned) {
							canvas.rotate(180, 0, -radius);
						}
						canvas.rotate(angle, 0, 0);
					} else if (myLayer.rotatedText == RotatedText.UPRIGHT) {
						// Upright labels are placed by trigonometry without turning the canvas,
						// going clockwise from the top. For item angle 0, theta is -180°, giving x
						// 0 and y -radius (top). For 90, theta is -270°, giving x radius and y 0
						// (right side).
						float period = (i + 1) * angle / myLayer.show_every + 180;
						float theta = (float) Math.toRadians(-period % 360);
						float y = (float) (radius * Math.cos(theta)) - textHeight / 2;
						float x = (float) (radius * Math.sin(theta));
						canvas.drawText(textToDraw, x, y, textPaint);
					}
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Draws a square, circle or triangle centred on the anchored point. The triangle's apex points
	 * up and its base runs along the bottom edge.
	 */
	private void drawShape(Canvas canvas, Rect bounds, Layer myLayer) {
		if (myLayer == null) {
			return;
		}
		if (myLayer.display == DisplayMode.NEVER) {
			return;
		} else if (myLayer.display == DisplayMode.BRIGHT_ONLY && ambient) {
			return;
		} else if (myLayer.display == DisplayMode.DIMMED_ONLY && !ambient) {
			return;
		}
		shapePaint.reset();
		shapePaint.setAntiAlias(!ambient || !lowBitAmbient);
		int saveCount = canvas.save();
		if (myLayer.getOpacity() != 100) {
			canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right,
					bounds.bottom,
					MathUtil.toAlphaValue(myLayer.getOpacity()),
					Canvas.ALL_SAVE_FLAG);
		}
		shapePaint.setStrokeWidth(4);
		if (myLayer.color != null) {
			shapePaint.setColor(myLayer.color.getValue());
		}
		float left = myLayer.getX();
		float top = myLayer.getY();
		// Width and height stay unscaled integers; halving them as floats (/ 2f) keeps odd sizes
		// from losing half a unit.
		int width = myLayer.getWidth();
		int height = myLayer.getHeight();
		float[] offsets = anchorOffset(width * scale, height * scale, myLayer.alignment);
		canvas.translate(offsets[0] + scale * left, offsets[1] + scale * top);
		if (myLayer.getRotationAngle() != 0) {
			canvas.rotate(myLayer.getRotationAngle(), 0, 0);
		}
		if (myLayer.shape == Shape.SQUARE) {
			canvas.drawRect(-width / 2f * scale, -height / 2f * scale, width / 2f * scale,
					height / 2f * scale, shapePaint);
		} else if (myLayer.shape == Shape.CIRCLE) {
			canvas.drawOval(new RectF(-width / 2f * scale, -height / 2f * scale, width / 2f * scale,
					height / 2f * scale), shapePaint);
		} else if (myLayer.shape == Shape.TRIANGLE) {
			Path path = new Path();
			path.moveTo(-width / 2f * scale, height / 2f * scale);
			path.lineTo(0, -height / 2f * scale);
			path.lineTo(width / 2f * scale, height / 2f * scale);
			path.close();
			canvas.drawPath(path, shapePaint);
		}
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Draws a ring of marks around the face centre plus the layer offset. Each mark is drawn at
	 * the top, from y -radius toward the centre by its length h, and the canvas is turned by
	 * mAngle after each one.
	 */
	private void drawMarkers(Canvas canvas, Rect bounds, Layer myLayer) {
		if (myLayer == null) {
			return;
		} else if (myLayer.type == LayerType.MARKERS
				&& myLayer.m_count <= 0) {
			return;
		}
		if (myLayer.display == DisplayMode.NEVER) {
			return;
		} else if (myLayer.display == DisplayMode.BRIGHT_ONLY && ambient) {
			return;
		} else if (myLayer.display == DisplayMode.DIMMED_ONLY && !ambient) {
			return;
		}

		shapePaint.reset();
		int saveCount = canvas.save();
		shapePaint.setAntiAlias(!ambient || !lowBitAmbient);
		if (myLayer.getOpacity() != 100) {
			canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right,
					bounds.bottom,
					MathUtil.toAlphaValue(myLayer.getOpacity()),
					Canvas.ALL_SAVE_FLAG);
		}
		shapePaint.setStrokeWidth(4);
		if (myLayer.color != null) {
			shapePaint.setColor(myLayer.color.getValue());
		}
		float left = centerX + scale * myLayer.getX();
		float top = centerY + scale * myLayer.getY();
		canvas.translate(left, top);
		if (myLayer.getRotationAngle() != 0) {
			canvas.rotate(myLayer.getRotationAngle(), 0, 0);
		}

		// MARKERS spaces m_count marks evenly, so 12 marks are 30 degrees apart. MARKERS_HM always
		// draws 60 marks 6 degrees apart.
		float mAngle = (myLayer.type == LayerType.MARKERS ? 360f / myLayer.m_count : 6);
		int mCount = (myLayer.type == LayerType.MARKERS ? myLayer.m_count : 60);
		int mWidth = myLayer.type == LayerType.MARKERS ? myLayer.m_width : (myLayer.type == LayerType.MARKERS_HM ? myLayer.getDotSize(myLayer.hour) : 0);
		int mHeight = myLayer.type == LayerType.MARKERS ? myLayer.m_height : (myLayer.type == LayerType.MARKERS_HM ? myLayer.getLabelSize(myLayer.hour) : 0);
		int mWidth2 = myLayer.type == LayerType.MARKERS ? myLayer.m_width : (myLayer.type == LayerType.MARKERS_HM ? myLayer.getStrokeWidth(myLayer.minute) : 0);
		int mHeight2 = myLayer.type == LayerType.MARKERS ? myLayer.m_height : (myLayer.type == LayerType.MARKERS_HM ? myLayer.getTickLength(myLayer.minute) : 0);

		for (int i = 0; i < mCount; i++) {
			int w;
			int h;

			if (myLayer.type == LayerType.MARKERS_HM) {
				// Every fifth mark (i = 0, 5, …, 55, twelve in all) uses the hour size and colour;
				// the rest use the minute size and color2. When color2 is null, minute marks keep
				// the colour of the preceding hour mark.
				if (i % 5 == 0) {
					if (myLayer.color != null) {
						shapePaint.setColor(myLayer.color.getValue());
					}
					w = mWidth;
					h = mHeight;
				} else {
					if (myLayer.color2 != null) {
						shapePaint.setColor(myLayer.color2.getValue());
					}
					w = mWidth2;
					h = mHeight2;
				}
			} else if (myLayer.type == LayerType.MARKERS) {
				w = mWidth;
				h = mHeight;
			} else {
				w = h = 0;
			}

			if (myLayer.shape == Shape.SQUARE) {
				canvas.drawRect(scale * (-w / 2f), scale * -myLayer.radius, w / 2f * scale, scale * ((h - myLayer.radius)), shapePaint);
			} else if (myLayer.shape == Shape.CIRCLE) {
				canvas.drawOval(new RectF(-w / 2f * scale, -myLayer.radius * scale, w / 2f * scale,
						(h - myLayer.radius) * scale), shapePaint);
			} else if (myLayer.shape == Shape.TRIANGLE) {
				Path path = new Path();
				path.moveTo(-w / 2f * scale, -myLayer.radius * scale);
				path.lineTo(w / 2f * scale, -myLayer.radius * scale);
				path.lineTo(0, (h - myLayer.radius) * scale);
				path.close();
				canvas.drawPath(path, shapePaint);
			}
			canvas.rotate(mAngle, 0, 0);
		}

		canvas.restoreToCount(saveCount);
	}

	/**
	 * Sets the global named _G to nil, then runs scripts/script.txt from the face directory if it
	 * exists. It needs configFile to be set already. Globals.loadfile is called from Java, so
	 * hiding the Lua-side loadfile global does not block it. Lua errors are logged and rethrown as
	 * WatchParseException.
	 */
	private void loadScript() throws WatchParseException {
		try {
			luaGlobals.load("_G=nil").call();

			// try to read a script.txt file
			File scriptFile = new File(getFaceDirectory(), "scripts/script.txt");
			if (scriptFile.exists() && scriptFile.isFile()) {
				luaGlobals.loadfile(scriptFile.getAbsolutePath()).call();
			}
		} catch (LuaError e) {
			Log.e(getClass().getCanonicalName(), e.getMessage(), e);
			throw new WatchParseException(e);
		}
	}

	/**
	 * Must run before onFileLoad, which uses the Lua globals and battery monitors created here.
	 */
	@Override
	public void attach(Context context) {
		super.attach(context);
		textPaint = new TextPaint();
		shapePaint = new Paint();
		textParser = new TextParser(this);
		luaGlobals = JsePlatform.standardGlobals();
		limitLuaLibraries(luaGlobals);

		// defines math.mod as an alias of math.fmod
		luaGlobals.load("function math.mod(m, n) return math.fmod(m, n) end").call();
		setBatteryMonitor(new BatteryMonitor(this.context, this));
		setSecondaryBatteryMonitor(new BatteryMonitor(this.context, this));
	}

	private float textBaseline() {
		return (-fontMetrics.bottom + fontMetrics.top) / 2f - fontMetrics.top;
	}

	/**
	 * Sets each named global to nil, and removes the listed os functions when os is a table; any
	 * other os functions are left in place.
	 */
	private static void limitLuaLibraries(Globals globals) {
		String[] hiddenGlobals = {"io", "luajava", "debug", "package", "require", "dofile", "loadfile"};
		for (String name : hiddenGlobals) {
			globals.set(name, LuaValue.NIL);
		}
		LuaValue os = globals.get("os");
		if (os.istable()) {
			String[] hiddenOsFunctions = {"execute", "exit", "getenv", "remove", "rename", "tmpname", "setlocale"};
			for (String name : hiddenOsFunctions) {
				os.set(name, LuaValue.NIL);
			}
		}
	}

	/**
	 * Depends on onFileLoad having set configFile; all images, fonts and scripts are resolved
	 * relative to this directory.
	 */
	private File getFaceDirectory() {
		return configFile.getParentFile();
	}

	@Override
	public void draw(Canvas canvas, Rect bounds) {
		// Any exception is logged and swallowed, so a failing frame keeps whatever was drawn
		// before the failure.
		try {
			if (interactive) {
				super.draw(canvas, bounds);
			} else {
				calendar.setTimeInMillis(System.currentTimeMillis());
				drawLayers(canvas, bounds);
			}
		} catch (Exception e) {
			Log.e(getClass().getCanonicalName(), e.getMessage(), e);
		}
	}

	public void setBatteryMonitor(BatteryMonitor batteryMonitor) {
		this.batteryMonitor = batteryMonitor;
	}

	@Override
	public void onFileLoad(File configFile)
			throws WatchLoadException, IOException {
		// configFile is set before loadScript because the script path is built from its directory.
		// A script error is only logged, so the face still loads without its script.
		super.onFileLoad(configFile);
		this.configFile = configFile;
		try {
			loadScript();
		} catch (WatchParseException e) {
			Log.e(getClass().getCanonicalName(), e.getMessage(), e);
		}
		try {
			config = WatchFile.parse(configFile);
			if ((config != null
					&& !CollectionUtil.isEmpty(config.layers))) {
				// The maps are rebuilt only when the new file has layers; a later layer with the
				// same path or font name replaces the earlier entry.
				drawables = new HashMap<>();
				typefaces = new HashMap<>();

				for (Layer layer : config.layers) {
					if ((LayerType.IMAGE == layer.type)
							|| (LayerType.IMAGE_COND == layer.type)) {
						drawables.put(layer.path, loadImage(layer.path));
					} else if (((LayerType.TEXT == layer.type) || (LayerType.TEXT_RING == layer.type) || (LayerType.TEXT_CURVED == layer.type))
							&& (!NullUtil.isEmpty(layer.font))) {
						// Fonts are read from "fonts/<name>.ttf" in the face directory.
						Typeface myFont = Typeface
								.createFromFile(new File(getFaceDirectory(),
										"fonts/" + layer.font + ".ttf"));
						typefaces.put(layer.font, myFont);
					}
				}
				batteryMonitor.refresh();
				secondaryBatteryMonitor.refresh();
			}
		} catch (IOException e) {
			Log.e(getClass().getCanonicalName(), e.getMessage(), e);
			throw e;
		} catch (WatchLoadException e) {
			Log.e(getClass().getCanonicalName(), e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Wraps the input in "varResult=(...)", so it must be a single Lua expression; for example
	 * "1+2" returns "3". The result stays in the global varResult, and any failure is rethrown as
	 * WatchParseException.
	 */
	String evaluate(String userScript) throws WatchParseException {
		try {
			luaGlobals.load("varResult=(" + userScript + ")").call();
			return luaGlobals.get("varResult").tojstring();
		} catch (Exception e) {
			Log.e(getClass().getCanonicalName(), e.getMessage(), e);
			throw new WatchParseException(e);
		}
	}

	/**
	 * Sets the secondary {@link BatteryMonitor} for this {@code WatchFaceRenderer}.
	 *
	 * @param secondaryBatteryMonitor a {@link BatteryMonitor}
	 */
	public void setSecondaryBatteryMonitor(BatteryMonitor secondaryBatteryMonitor) {
		this.secondaryBatteryMonitor = secondaryBatteryMonitor;
	}

	/**
	 * Returns the {@link BatteryMonitor} associated with this {@code WatchFaceRenderer}
	 *
	 * @return instance of the {@code BatteryMonitor}
	 */
	public BatteryMonitor getBatteryMonitor() {
		return batteryMonitor;
	}

	/**
	 * Returns the secondary {@link BatteryMonitor} associated with this {@code WatchFaceRenderer}
	 *
	 * @return instance of the secondary {@code BatteryMonitor}
	 */
	public BatteryMonitor getSecondaryBatteryMonitor() {
		return secondaryBatteryMonitor;
	}
}
