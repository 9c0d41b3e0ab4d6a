/*
 * Lays out Radio68565 on a 360x640dp xhdpi screen with native graphics and draws its control bar
 * into a bitmap. It then checks that the play and stop buttons each fit their drawable and let the
 * bar colour show through the middle of the shape, where the word is cut out.
 */
package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class Radio68565Test {
	@Rule
	public final PageTestSupport host = new PageTestSupport();

	private ActivityController<Radio68565> controller;
	private Radio68565 page;

	private void open() throws Exception {
		host.media(60000, "http://localhost:18000/stream", "http://localhost:18000/stream2", "asset");
		controller = host.open(Radio68565.class);
		page = controller.get();
		host.awaitList();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void controlButtonsShowTheirWholeWordOnTheBar() throws Exception {
		open();
		View bar = page.findViewById(R.id.music_controls);
		// The bar's background must be a plain ColorDrawable, and a pixel counts only on an exact
		// ARGB match with this colour.
		int barColor = ((ColorDrawable) bar.getBackground()).getColor();
		Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		for (int id : new int[] {R.id.play, R.id.stop}) {
			ImageView button = (ImageView) page.findViewById(id);
			assertTrue(button.getDrawable().getIntrinsicWidth() <= button.getWidth());
			// the word is cut out of the shape: in the middle of the button the bar shows through it
			int barPixels = 0;
			// Button positions are used as bitmap coordinates, so they must be relative to the
			// bar. The scan covers the middle half of the width on the centre row: left 20 and
			// width 100 scan x from 45 to 94.
			for (int x = button.getLeft() + button.getWidth() / 4; x < button.getRight() - button.getWidth() / 4; x++)
				if (drawn.getPixel(x, (button.getTop() + button.getBottom()) / 2) == barColor)
					barPixels++;
			assertTrue(barPixels > 0);
		}
	}
}
