/*
 * Turns a paged SOAP reply of firm responses into Response objects plus page counters.
 * fromSoapObject reads the pages count first. When that count is zero, no page or list entries are
 * read and page 0 is recorded, so haveMoreResponses is false. Otherwise each property named list
 * becomes one Response, built by makeResponse from its fields and its nested user object.
 */
package ru.quabenia.android.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class FirmResponses {
	public static class Response {
		int mResponseId;
		String mText;
		int mRating;
				
		String mOfficeAddress;

		String mAnswer;
		
		Date mDate;
		
		String mUserNick;
		
		int mUserId;

		public int getResponseId() {
			return this.mResponseId;
		}

		public Date getDate() {
			return this.mDate;
		}

		public String getText() {
			return this.mText;
		}

		public String getOfficeAddress() {
			return this.mOfficeAddress;
		}

		public int getRating() {
			return this.mRating;
		}

		public String getAnswer() {
			return this.mAnswer;
		}

		public String getUserNick() {
			return this.mUserNick;
		}

		public int getUserId() {
			return this.mUserId;
		}

		public static Response makeResponse(SoapObject resObj) {
			final Response r = new Response();
			r.mResponseId = SoapUtils.intProperty(resObj, "id");
			r.mText = SoapUtils.stringProperty(resObj, "text");
			// rating and timestamp are parsed straight from property text, so a missing property
			// or non-numeric text makes this throw.
			r.mRating = Integer.parseInt(resObj.getProperty("rating").toString());
			r.mOfficeAddress = SoapUtils.stringProperty(resObj, "address");
			r.mAnswer = SoapUtils.stringProperty(resObj, "answer");
			long timeStampUnix = Long.parseLong(resObj.getProperty("timestamp").toString());
			// The timestamp is multiplied by 1000 because Date takes milliseconds, so 1500 becomes
			// 1500000 ms.
			r.mDate = new Date(timeStampUnix*1000);
			final SoapObject userObj = (SoapObject) resObj.getProperty("user");
			r.mUserNick = SoapUtils.stringProperty(userObj, "nick");
			r.mUserId = SoapUtils.intProperty(userObj, "id");
			return r;
		}
		
	}


	private final int mTotalPages;
	private final int mPage;
	private final ArrayList<Response> mList;

	public FirmResponses(int page, int pages, ArrayList<Response> list) {
		mTotalPages = pages;
		mPage = page;
		mList = list;
	}

	public int getLoadedResponseCount() {
		return mList.size();
	}

	public List<Response> getResponses() {
		return mList;
	}

	public static FirmResponses fromSoapObject(SoapObject soapObject) {
		final int pages = Integer.parseInt(SoapUtils.stringProperty(soapObject, "pages"));
		final ArrayList<Response> list = new ArrayList<Response>();
		if (pages != 0) {
			final int page = Integer.parseInt(SoapUtils.stringProperty(soapObject, "page"));
			PropertyInfo pi = new PropertyInfo();
			// Properties are scanned by index because several share the name list; pi is reused
			// and refilled on each pass.
			for (int i = 0; i < soapObject.getPropertyCount(); i++) {
				soapObject.getPropertyInfo(i, pi);
				if (pi.name.equals("list")) {
					final SoapObject listObj = (SoapObject) soapObject.getProperty(i);
					list.add(Response.makeResponse(listObj));
				}
			}
			return new FirmResponses(page, pages, list);
		}
		return new FirmResponses(0, pages, list);
	}

	public int getPage() {
		return mPage;
	}

	/**
	 * True while the current page is below the total, e.g. page 2 of 3; page 3 of 3, or the empty
	 * result 0 of 0, gives false.
	 */
	public boolean haveMoreResponses() {
		return mPage < mTotalPages;
	}
}
