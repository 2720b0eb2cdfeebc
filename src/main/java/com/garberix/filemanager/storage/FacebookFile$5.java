package com.garberix.filemanager.storage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * newArray returns IFile[] so the creator matches the IFile-typed CREATOR.
 */
final class FacebookFile$5 implements Parcelable.Creator<IFile> {
    @Override
    public IFile createFromParcel(Parcel in) {
        return new FacebookFile(in);
    }

    @Override
    public IFile[] newArray(int size) {
        return new IFile[size];
    }
}
