/*
 * One recorded stroke: pen colour, paint style, stroke width, the Path built from touch points and
 * the end point where a dot is drawn. DrawPadView makes one at each touch down and reads every
 * field in onDraw.
 */
package com.brivovio.supernotes;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

class PathData implements Parcelable{
    int color;
    Paint.Style paintStyle;
    int strokeWidth;
    Path path;
    Point point;
    
    PathData(int color, Paint.Style paintStyle, int strokeWidth, Path path, Point point){
    	this.color= color;
    	this.paintStyle= paintStyle;
    	this.strokeWidth= strokeWidth;
    	this.path= path;
    	this.point= point;
    }
    
    /**
     * Reads colour, width, then point, the same order writeToParcel writes them.
     */
    protected PathData(Parcel in) {
        color = in.readInt();
        strokeWidth= in.readInt();
        point = in.readParcelable(Point.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(color);
        dest.writeInt(strokeWidth);
        dest.writeParcelable(point, flags);
    }

    /**
     * The Parcelable creator through which Parcel rebuilds single PathData objects and arrays of
     * them.
     */
    public static final Parcelable.Creator<PathData> CREATOR = new Creator<PathData>() {
        @Override
        public PathData createFromParcel(Parcel in) {
            return new PathData(in);
        }

        @Override
        public PathData[] newArray(int size) {
            return new PathData[size];
        }
    };
}
