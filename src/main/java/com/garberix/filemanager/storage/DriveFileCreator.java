package com.garberix.filemanager.storage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates DriveFile instances from a Parcel.
 */
final class DriveFileCreator implements Parcelable.Creator
{

    /**
     * Raw creator so it fits the Parcelable.Creator<IFile> field declared on DriveFile.
     */
    @Override
    public Object createFromParcel(Parcel source)
    {
        return fromParcel(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        // The array is typed IFile[] to match that IFile creator.
        return createArray(size);
    }

    /**
     * Create a DriveFile from a Parcel.
     */
    public IFile fromParcel(Parcel source)
    {
        return new DriveFile(source);
    }

    /**
     * Create an array of IFile.
     */
    public IFile[] createArray(int size)
    {
        return new IFile[size];
    }
}
