/*
 * Loads glyph rectangles from the raw font resource and maps character codes to them. The first
 * line holds the integer font size and the second is ignored. Each later line gives four floats
 * for one glyph, and glyphs are stored in line order.
 */
package ru.quabenia.android.MapRender;

import android.content.Context;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.quabenia.android.R;

public class GUIFont {

	ArrayList<RectF> letters = new ArrayList<RectF>();
	public float FontSize;
	
	
	public GUIFont(Context context) {
		
		InputStream inFile = context.getResources()
				.openRawResource(R.raw.font);
		BufferedReader in = new BufferedReader(new InputStreamReader(inFile));

		int n = 0;
		while (true) {
			String inLine;
			try {
				inLine = in.readLine();
				if (inLine == null)
					break;

				if (n == 0) {
					FontSize = Integer.parseInt(inLine);
				} else if (n == 1) {
				} else {
					String[] arr = inLine.split(" ");
					letters.add(new RectF(Float.parseFloat(arr[0]), Float
							.parseFloat(arr[1]), Float.parseFloat(arr[2]),
							Float.parseFloat(arr[3])));
				}

				n++;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		try {
			inFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public RectF GetLetter(int ascii) {

		// Codes up to 500 are offset by 32 and higher ones by 880: 'A' (65) gives index 33, and
		// code 1040 gives 160. Any index outside the list returns an empty rectangle.
		if (ascii <= 500) {
			ascii -= 32;
		} else {
			ascii -= 880;
		}

		if (ascii < 0 || ascii >= letters.size()) {
			return new RectF(0, 0, 0, 0);
		}

		return letters.get(ascii);
	}
}
