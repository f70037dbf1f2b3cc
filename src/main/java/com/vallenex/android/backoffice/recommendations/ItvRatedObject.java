/*
 * Adds a star rating and a rated flag to a category object, filled from a JSON node, from a
 * Parcel, or left at zero and false by the other constructors. The Parcel constructor and CREATOR
 * rebuild exactly what writeToParcel wrote, so both sides must handle the same fields in the same
 * order.
 */
package com.vallenex.android.backoffice.recommendations;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**
 * Class: ItvRatedObject <br> 
 * Base: extends {@link ItvCategoryObject}<br>
 * <b>Description</b><br>
 * Data structure which represents rated Category
 */
public class ItvRatedObject extends ItvCategoryObject {
	private final double rating;
	private final boolean rated;
    
    /**
     * Superclass fields go first, then the rating, then the flag as a single byte; the Parcel
     * constructor reads them back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeDouble(this.rating);
        out.writeByte(this.rated ? (byte) 1 : (byte) 0);
    }
    
    public ItvRatedObject(Parcel in) {
        super(in);
        this.rating = in.readDouble();
        this.rated = in.readByte() != 0;
    }

    public ItvRatedObject() {
        super();
        rating = 0;
        rated = false;
    }

    
    public ItvRatedObject(ItvObjectType type) {
        super(type);
        rating = 0;
        rated = false;
    }
    
    public ItvRatedObject(ItvJSONParser<?> parser,JSONObject jSubnode) {
    	super(parser,jSubnode);
    	// The flag only records that the "relatedRatings" key exists; the star value is read
    	// separately through the parser from that node's "stars" entry.
    	rated = jSubnode.has("relatedRatings");
    	rating = parser.getDouble(jSubnode, "relatedRatings", "stars");
    }

    public double getStarRating() {
        return this.rating;
    }

    public boolean isRated() {
        return this.rated;
    }

    @Override
    public String toString() {
        return "ItvRatedObject [rating=" + this.rating + ", rated=" + this.rated + "]";
    }
    
    public static final Parcelable.Creator<ItvRatedObject> CREATOR = new Parcelable.Creator<ItvRatedObject>() {
    	public ItvRatedObject createFromParcel(Parcel in) {
    		return new ItvRatedObject(in);
    	}
    	public ItvRatedObject[] newArray(int size) {
    		return new ItvRatedObject[size]; 
    	}
    };
}
