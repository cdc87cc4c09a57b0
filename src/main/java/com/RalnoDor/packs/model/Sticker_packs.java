/*
 * A pack in two parts: eleven final fields set by the public constructor, and three mutable ones
 * set afterwards through setters. These are the store link, the stickers, and the added flag that
 * StickerPackListActivity refreshes on each resume. The Parcel layout is nine strings, two boolean
 * bytes, the link, the typed sticker list and the flag byte. The private constructor must read
 * back exactly that order, and any new field needs a matching place in both.
 */
package com.RalnoDor.packs.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A sticker pack as the schema describes it, with its stickers.
 */
public class Sticker_packs implements Parcelable {

    public final String identifier;
    public final String name;
    public final String publisher;
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    public final String imageDataVersion;
    public final boolean avoidCache;
    public final boolean animatedStickerPack;
    /**
     * Not a constructor argument, so it stays null until setAndroidPlayStoreLink.
     * StickerContentProvider copies it into the android_play_store_link column.
     */
    private String androidPlayStoreLink;
    /**
     * Stays null until setStickers. StickerContentProvider and StickerPackDetailsActivity iterate
     * this list.
     */
    private List<Sticker> stickers;
    /**
     * Not persisted by the constructor. StickerPackListActivity sets it from the messaging app's
     * check provider each time the list resumes.
     */
    private boolean isWhitelisted;

    public Sticker_packs(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
                         String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite,
                         String imageDataVersion, boolean avoidCache, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
        this.animatedStickerPack = animatedStickerPack;
    }

    private Sticker_packs(Parcel in) {
        // Java evaluates arguments left to right, so these nine readString and two readByte calls
        // consume the parcel in the order writeToParcel wrote them.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readByte() != 0, in.readByte() != 0);
        androidPlayStoreLink = in.readString();
        // Reads the list that writeTypedList wrote, building each element through Sticker.CREATOR;
        // a null list comes back null.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        isWhitelisted = in.readByte() != 0;
    }

    public static final Creator<Sticker_packs> CREATOR = new Creator<Sticker_packs>() {
        @Override
        public Sticker_packs createFromParcel(Parcel in) {
            return new Sticker_packs(in);
        }

        @Override
        public Sticker_packs[] newArray(int size) {
            return new Sticker_packs[size];
        }
    };

    public String getAndroidPlayStoreLink() {
        return androidPlayStoreLink;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public boolean getIsWhitelisted() {
        return isWhitelisted;
    }

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeString(imageDataVersion);
        // One byte each, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (avoidCache ? 1 : 0));
        dest.writeByte((byte) (animatedStickerPack ? 1 : 0));
        dest.writeString(androidPlayStoreLink);
        // Writes a count and then each Sticker through its own writeToParcel.
        dest.writeTypedList(stickers);
        dest.writeByte((byte) (isWhitelisted ? 1 : 0));
    }
}
