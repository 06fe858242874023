/*
 * The PHOTO_UPLOAD step of a posting record. For each photo not yet uploaded, it sends the content
 * behind the Uri as a multipart "file" part named after the photo and appends the URL from the
 * answer. The count of URLs marks progress, so URL i belongs to photo i, and a later run goes on
 * from where the last one stopped.
 */
package lib.base.common.sdk.posting.upload.task;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.config.ApiConfig;
import app.network.UriRequestBody;
import com.navercorp.nng.android.sdk.api.entity.photo.PhotoUploadResponse;
import com.navercorp.nng.android.sdk.upload.NNGStepwiseTaskService;

import java.util.ArrayList;
import java.util.List;

import lib.base.common.sdk.posting.upload.model.PostingRecord;
import lib.base.common.sdk.posting.upload.model.UploadStep;
import nng.api.service.endpoint.PhotoApi;
import okhttp3.MultipartBody;
import service.factory.ApiClientFactory;

/**
 * Uploads the record's photos one by one and keeps the URL the server gives each.
 */
public class PhotoUploadTask extends UploadTask {

    public PhotoUploadTask(NNGStepwiseTaskService service, UploadStep step) {
        super(service, step);
    }

    @Override
    protected boolean isNeeded(PostingRecord record) {
        // Needed while fewer URLs than photos are held; for example, 3 photos and 1 URL means two
        // uploads remain.
        return record.photoUris != null && record.uploadedPhotoUrls.size() < record.photoUris.size();
    }

    @Override
    protected void work(PostingRecord record) throws Exception {
        PhotoApi.PhotoService api = ApiClientFactory.get().createService(PhotoApi.INSTANCE, ApiConfig.DEFAULT);
        // Cancel is checked before each photo, so a cancel between uploads stops the loop and
        // keeps the URLs gathered so far.
        for (int i = record.uploadedPhotoUrls.size(); i < record.photoUris.size() && !isCancelled(); i++) {
            Uri uri = record.photoUris.get(i);
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", displayName(uri),
                    new UriRequestBody(service.getContentResolver(), uri));
            List<PhotoUploadResponse> uploaded = execute(api.uploadPhoto(part));
            // An empty answer throws, which run reports as the step's error; only the first
            // entry's URL is used.
            if (uploaded == null || uploaded.isEmpty()) {
                throw new IllegalStateException("no photo in the upload response");
            }
            ArrayList<String> urls = new ArrayList<>(record.uploadedPhotoUrls);
            urls.add(uploaded.get(0).getUrl());
            record.uploadedPhotoUrls = urls;
        }
    }

    private String displayName(Uri uri) {
        // The Cursor closes with the try block. A null cursor, an empty one or a null name all
        // fall through to the Uri's own name.
        try (Cursor cursor = service.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        // A Uri no provider answers for (a file: Uri) is named by its last path segment.
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "photo";
    }
}
