/*
 * Holds one ad creative as Gson parses it from JSON and as it travels between Android components
 * in a Parcel, together with local download state and show and click counters. isActiveAt combines
 * an optional start and end window with extra checks for the "playable" type: a profile of 1, a
 * 64-character lowercase hex checksum, an unexpired lease, and an id absent from a rejection set.
 * That set is static and shared by every instance. writeToParcel and the Parcel constructor must
 * use the same field order, and the three playable fields are in the stream only when the type is
 * "playable", ignoring case. Getters substitute defaults for missing or negative click guards and
 * close timeouts.
 */
package com.bellaren.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.annotations.SerializedName;

public class AdAsset implements Parcelable {

    /**
     * Click guard in milliseconds that getClickGuardMs returns when clickGuardMs is null or
     * negative.
     */
    public static final long DEFAULT_CLICK_GUARD_MS = 2000L;

    /**
     * Gson skips transient fields, so this value never comes from or goes into JSON, yet
     * writeToParcel and the Parcel constructor still carry it.
     */
    private transient String overrideUrl;
    private String id;
    private String type;
    private String url;
    private String link;
    @SerializedName("viewThroughLink")
    private String viewThroughLink;

    @SerializedName("name")
    private String name;

    private int width;
    private int height;

    @SerializedName("closeTimeout")
    private int closeTimeout;

    @SerializedName("filesizeBytes")
    private long filesizeBytes;

    @SerializedName("wifiOnly")
    private boolean wifiOnly;

    @SerializedName("preload")
    private boolean preload;

    @SerializedName("lastDownloadTimestamp")
    private long lastDownloadTimestamp;

    private boolean cachedAtStartup;

    private boolean isDownloaded = false;   // default false

    /**
     * Raised only through incrementShowCount and incrementClickCounter, and kept across a Parcel
     * round trip.
     */
    private int showCount = 0;
    private int clickCounter = 0;

    private String externalTracker;
    /**
     * Boxed so that a missing JSON key stays null and getClickGuardMs falls back to the default.
     */
    @SerializedName("clickGuardMs")
    private Integer clickGuardMs;
    /**
     * Optional schedule in epoch milliseconds, with startsAt inclusive and endsAt exclusive; null
     * leaves that side unbounded.
     */
    private Long startsAt;
    private Long endsAt;
    /**
     * Only the value 1 lets a playable pass playableActive.
     */
    private int playableProfile;
    /**
     * Must be exactly 64 lowercase hex characters for a playable to be active;
     * PlayableContent.verified compares it with the lowercase hex SHA-256 of the file.
     */
    private String contentSha256;
    /**
     * Lease end in epoch milliseconds, exclusive; getEndsAt also uses it as a cap.
     */
    private Long playableValidUntil;
    /**
     * Static and keyed by id, so one rejection disables every AdAsset with that id for the life of
     * the process; nothing in this class removes entries.
     */
    private static final Set<String> rejectedPlayables = Collections.newSetFromMap(
            new ConcurrentHashMap<>());


    public AdAsset() {
    }

    /**
     * With startsAt 1000 and endsAt 2000, times 1000 and 1999 are active and 2000 is not; a
     * playable must also pass playableActive at the same instant.
     */
    public boolean isActiveAt(long epochMilliseconds) {
        return playableActive(epochMilliseconds)
                && (startsAt == null || epochMilliseconds >= startsAt)
                && (endsAt == null || epochMilliseconds < endsAt);
    }

    // A playable is only active with a valid checksum, an unexpired lease and no prior rejection.
    private boolean playableActive(long now) {
        // Non-playable assets skip every playable check and depend only on the schedule window.
        if (!isPlayable()) return true;
        // An uppercase or 63-character checksum fails the pattern, so the asset stays inactive
        // even if the file itself would match.
        return id != null && !id.isEmpty()
                && playableProfile == 1
                && contentSha256 != null && contentSha256.matches("[a-f0-9]{64}")
                && playableValidUntil != null && now < playableValidUntil
                && !rejectedPlayables.contains(id);
    }

    public boolean isActiveNow() { return isActiveAt(System.currentTimeMillis()); }
    public boolean isPlayable() { return "playable".equalsIgnoreCase(type); }
    public String getContentSha256() { return contentSha256; }
    public Long getEndsAt() {
        // For a playable, the effective end is the earlier of the schedule end and the lease:
        // endsAt 5000 with playableValidUntil 3000 gives 3000, and a null endsAt gives the lease
        // alone.
        if (isPlayable() && playableValidUntil != null) {
            return endsAt == null ? playableValidUntil : Long.valueOf(Math.min(endsAt, playableValidUntil));
        }
        return endsAt;
    }
    /**
     * Does nothing for a non-playable asset or a null id.
     */
    public void rejectPlayable() { if (isPlayable() && id != null) rejectedPlayables.add(id); }
    public long getClickGuardMs() {
        // null gives 2000, -5 gives 2000, 0 gives 0 (no guard), and 1500 gives 1500.
        return clickGuardMs != null && clickGuardMs >= 0 ? clickGuardMs : DEFAULT_CLICK_GUARD_MS;
    }

    public boolean isNamedAd() {
        // A name of only whitespace counts as unnamed.
        return name != null && !name.trim().isEmpty();
    }

    // === Parcelable implementation ===
    public AdAsset(Parcel in) {
        // Reads must follow writeToParcel's order exactly; a field added on one side only shifts
        // every later value and misreads the rest of the stream.
        id = in.readString();
        type = in.readString();
        url = in.readString();
        link = in.readString();
        viewThroughLink = in.readString();
        name = in.readString();
        width = in.readInt();
        height = in.readInt();
        closeTimeout = in.readInt();
        filesizeBytes = in.readLong();
        wifiOnly = in.readByte() != 0;
        preload = in.readByte() != 0;
        lastDownloadTimestamp = in.readLong();
        cachedAtStartup = in.readByte() != 0;
        isDownloaded = in.readByte() != 0;
        showCount = in.readInt();
        clickCounter = in.readInt();
        overrideUrl = in.readString();
        externalTracker = in.readString();
        // A negative value marks an absent click guard
        int guard = in.readInt();
        clickGuardMs = guard < 0 ? null : guard;
        // readValue pairs with writeValue and keeps null, which readLong could not.
        startsAt = (Long) in.readValue(Long.class.getClassLoader());
        endsAt = (Long) in.readValue(Long.class.getClassLoader());
        // The type has already been read above, so the same test that decided whether
        // writeToParcel wrote these three values decides whether they are read.
        if (isPlayable()) {
            playableProfile = in.readInt();
            contentSha256 = in.readString();
            playableValidUntil = (Long) in.readValue(Long.class.getClassLoader());
        }
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<AdAsset> CREATOR = new Creator<AdAsset>() {
        @Override
        public AdAsset createFromParcel(Parcel in) {
            return new AdAsset(in);
        }

        @Override
        public AdAsset[] newArray(int size) {
            return new AdAsset[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(link);
        dest.writeString(viewThroughLink);
        dest.writeString(name);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(closeTimeout);
        dest.writeLong(filesizeBytes);
        dest.writeByte((byte) (wifiOnly ? 1 : 0));
        dest.writeByte((byte) (preload ? 1 : 0));
        dest.writeLong(lastDownloadTimestamp);
        dest.writeByte((byte) (cachedAtStartup ? 1 : 0));
        dest.writeByte((byte) (isDownloaded ? 1 : 0));
        dest.writeInt(showCount);
        dest.writeInt(clickCounter);
        dest.writeString(overrideUrl);
        dest.writeString(externalTracker);
        // -1 encodes null; a negative non-null value also comes back as null, which
        // getClickGuardMs treats like any negative value.
        dest.writeInt(clickGuardMs == null ? -1 : clickGuardMs);
        dest.writeValue(startsAt);
        dest.writeValue(endsAt);
        if (isPlayable()) {
            dest.writeInt(playableProfile);
            dest.writeString(contentSha256);
            dest.writeValue(playableValidUntil);
        }
    }

    // === Getters ===

    public int getClickCounter() {
        return clickCounter;
    }

    public int getCloseTimeout() {
        // Negative timeouts are reported as 0.
        return closeTimeout > 0 ? closeTimeout : 0;
    }

    public String getExternalTracker() {
        return externalTracker;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public long getLastDownloadTimestamp() {
        return lastDownloadTimestamp;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getOverrideUrl() {
        return overrideUrl;
    }

    public int getShowCount() {
        return showCount;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getViewThroughLink() {
        return viewThroughLink;
    }

    public int getWidth() {
        return width;
    }

    public boolean isCachedAtStartup() {
        return cachedAtStartup;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isPreload() {
        return preload;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    // === Setters & Modifiers ===

    public void incrementClickCounter() {
        clickCounter++;
    }

    public void incrementShowCount() {
        showCount++;
    }

    public void setCachedAtStartup(boolean flag) {
        this.cachedAtStartup = flag;
    }

    public void setCloseTimeout(int closeTimeout) {
        this.closeTimeout = closeTimeout;
    }

    public void setClickGuardMs(Integer clickGuardMs) { this.clickGuardMs = clickGuardMs; }
    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setExternalTracker(String externalTracker) {
        this.externalTracker = externalTracker;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastDownloadTimestamp(long timestamp) {
        this.lastDownloadTimestamp = timestamp;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOverrideUrl(String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setViewThroughLink(String viewThroughLink) {
        this.viewThroughLink = viewThroughLink;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    @Override
    public String toString() {
        // Leaves out url, link, name, the click guard, the schedule and the playable fields.
        return "AdAsset{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", closeTimeout=" + closeTimeout +
                ", filesizeBytes=" + filesizeBytes +
                ", wifiOnly=" + wifiOnly +
                ", lastDownloadTimestamp=" + lastDownloadTimestamp +
                ", cachedAtStartup=" + cachedAtStartup +
                ", isDownloaded=" + isDownloaded +
                ", showCount=" + showCount +
                ", clickCounter=" + clickCounter +
                ", overrideUrl='" + overrideUrl + '\'' +
                ", externalTracker='" + externalTracker + '\'' +
                ", viewThroughLink='" + viewThroughLink + '\'' +
                '}';
    }
}
