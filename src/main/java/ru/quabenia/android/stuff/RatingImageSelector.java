/*
 * Maps a rating of 0 to 5 to its drawable resource id, and returns -1 for any other value.
 */
package ru.quabenia.android.stuff;

import ru.quabenia.android.R;

public class RatingImageSelector {
	public static int select(int rating) {
		int res;
		switch(rating) {
		case 0:
			res = R.drawable.rating_0;
			break;
		case 1:
			res = R.drawable.rating_1;
			break;
		case 2:
			res = R.drawable.rating_2;
			break;
		case 3:
			res = R.drawable.rating_3;
			break;
		case 4:
			res = R.drawable.rating_4;
			break;
		case 5:
			res = R.drawable.rating_5;
			break;
		default:
			res = -1;
			break;
		}
		return res;
	}
}
