package lib.base.common.sdk.posting.upload.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A post to write to a lounge board: what the app gives (lounge, board, title, contents and the
 * photos to upload) and what the steps fill in (the uploaded photo URLs, the temporary feed id and
 * the feed id the server gives back).
 */
public class PostingRecord extends BasePopupDialog {
    public String loungeId;
    public int boardId;
    public String title;
    public String contents;
    public ArrayList<Uri> photoUris = new ArrayList<>();
    /**
     * Replaced, never changed in place, as each photo is uploaded: a broadcast may be writing the
     * current list to a parcel at the same time.
     */
    public ArrayList<String> uploadedPhotoUrls = new ArrayList<>();
    public long tempFeedId = -1;
    public long feedId = -1;

    /**
     * A new post that uploads its photos, writes the feed and is then done.
     */
    public PostingRecord(String loungeId, int boardId, String title, String contents, List<Uri> photoUris) {
        this.loungeId = loungeId;
        this.boardId = boardId;
        this.title = title;
        this.contents = contents;
        if (photoUris != null) {
            this.photoUris = new ArrayList<>(photoUris);
        }
        steps = new ArrayList<>(Arrays.asList(UploadStep.PHOTO_UPLOAD, UploadStep.API_CALL, UploadStep.DONE));
        step = steps.get(0);
    }

    protected PostingRecord(Parcel in) {
        super(in);
        loungeId = in.readString();
        boardId = in.readInt();
        title = in.readString();
        contents = in.readString();
        photoUris = in.createTypedArrayList(Uri.CREATOR);
        uploadedPhotoUrls = in.createStringArrayList();
        tempFeedId = in.readLong();
        feedId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(loungeId);
        out.writeInt(boardId);
        out.writeString(title);
        out.writeString(contents);
        out.writeTypedList(photoUris);
        out.writeStringList(uploadedPhotoUrls);
        out.writeLong(tempFeedId);
        out.writeLong(feedId);
    }

    public static final Parcelable.Creator<PostingRecord> CREATOR = new Parcelable.Creator<PostingRecord>() {
        @Override
        public PostingRecord createFromParcel(Parcel in) {
            return new PostingRecord(in);
        }

        @Override
        public PostingRecord[] newArray(int size) {
            return new PostingRecord[size];
        }
    };
}
