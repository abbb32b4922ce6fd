/*
 * Stand-in for a renderer of offline map files, which is not rebuilt here. It reads nothing of the
 * map file's format: it draws a plain background, the marker with its label at the centre, and the
 * centre's coordinates as text ("whole map" where no centre is given). What it draws is also its
 * content description.
 */
package offlinemap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.File;

public class MapView extends View {
	private final Paint paint = new Paint();
	private String mapName = "";
	private String centre = "whole map";
	private String marker;

	public MapView(Context context) {
		super(context);
		paint.setTextSize(24);
	}

	public void setMapFile(File mapFile) {
		mapName = mapFile.getName();
		describe();
	}

	public void setCenter(double latitude, double longitude, String marker) {
		centre = latitude + ", " + longitude;
		this.marker = marker;
		describe();
	}

	private void describe() {
		setContentDescription(mapName + ": " + centre + (marker == null ? "" : " [" + marker + "]"));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(235, 225, 200));
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		if (marker != null) {
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y, 10, paint);
			canvas.drawText(marker, x + 14, y, paint);
		}
		paint.setColor(Color.BLACK);
		canvas.drawText(mapName + ": " + centre, 10, 30, paint);
	}
}
