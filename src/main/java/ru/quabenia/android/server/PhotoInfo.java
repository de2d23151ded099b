/*
 * Holds a photo's id with its preview and full image URLs. It is built from a SOAP object and
 * passed between Android components as a Parcelable.
 */
package ru.quabenia.android.server;

import android.os.Parcel;
import android.os.Parcelable;

import org.ksoap2.serialization.SoapObject;

public class PhotoInfo implements Parcelable {

  public final int mPhotoId;

  public final String mPreviewImageUrl;

  public final String mImageUrl;

  private PhotoInfo( final int photoId, final String previewImageUrl, final String imageUrl ) {
    mPhotoId = photoId;
    mPreviewImageUrl = previewImageUrl;
    mImageUrl = imageUrl;
  }

  public static PhotoInfo fromSoapObject( final SoapObject photoObj ) {

    // The id is parsed from string text, so a non-numeric value throws NumberFormatException.
    int photoId = Integer.parseInt( SoapUtils.stringProperty( photoObj, "id" ) );
    String previewImageUrl = photoObj.getProperty( "preview" ).toString();
    String imageUrl = photoObj.getProperty( "full" ).toString();

    return new PhotoInfo( photoId, previewImageUrl, imageUrl );
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags ) {
    // Fields are written in the order CREATOR reads them: int, preview, full. Changing one order
    // without the other mixes up the URLs.
    dest.writeInt( mPhotoId );
    dest.writeString( mPreviewImageUrl );
    dest.writeString( mImageUrl );
  }

  public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
    public PhotoInfo createFromParcel( Parcel in ) {
      // Java evaluates arguments left to right, so the first readString yields the preview URL and
      // the second the full one.
      return new PhotoInfo( in.readInt(), in.readString(), in.readString() );
    }

    public PhotoInfo[] newArray( int size ) {
      return new PhotoInfo[size];
    }
  };
}
