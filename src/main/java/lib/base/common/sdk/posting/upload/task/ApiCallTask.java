/*
 * The API_CALL step of a posting record. It writes the post to the lounge board with the photo
 * URLs gathered in the earlier step, then asks the server for the feed id that belongs to the
 * temporary id the write returned.
 */
package lib.base.common.sdk.posting.upload.task;

import app.config.ApiConfig;
import com.navercorp.nng.android.sdk.api.entity.community.FeedSimpleWriteParam;
import com.navercorp.nng.android.sdk.api.entity.community.FeedWriteResponse;
import com.navercorp.nng.android.sdk.upload.NNGStepwiseTaskService;

import lib.base.common.sdk.posting.upload.model.PostingRecord;
import lib.base.common.sdk.posting.upload.model.UploadStep;
import nng.api.service.endpoint.LoungeApi;
import service.factory.ApiClientFactory;

/**
 * Writes the feed with the uploaded photo URLs and resolves the feed id the server gives it.
 */
public class ApiCallTask extends UploadTask {

    public ApiCallTask(NNGStepwiseTaskService service, UploadStep step) {
        super(service, step);
    }

    @Override
    protected boolean isNeeded(PostingRecord record) {
        // A record that already holds a feed id skips this step.
        return record.feedId < 0;
    }

    @Override
    protected void work(PostingRecord record) throws Exception {
        LoungeApi.LoungeService api = ApiClientFactory.get().createService(LoungeApi.INSTANCE, ApiConfig.DEFAULT);
        FeedWriteResponse written = execute(api.writeFeed(record.loungeId,
                new FeedSimpleWriteParam(record.boardId, record.title, record.contents, record.uploadedPhotoUrls)));
        // Kept on the record before the lookup, which takes it as its argument.
        record.tempFeedId = written.getTempFeedId();
        record.feedId = execute(api.getTempFeedId(record.loungeId, record.tempFeedId)).getFeedId();
    }
}
