package lib.base.common.sdk.posting.upload.task;

import com.navercorp.nng.android.sdk.R;
import com.navercorp.nng.android.sdk.upload.NNGStepwiseTaskService;

import java.util.concurrent.ExecutorService;

import lib.base.common.sdk.posting.upload.model.BasePopupDialog;
import lib.base.common.sdk.posting.upload.model.PostingRecord;
import lib.base.common.sdk.posting.upload.model.UploadStep;
import nng.api.ApiCall;
import nng.api.error.ApiException;

/**
 * One step of a posting record, run on the service's pool. On success it moves the record to its
 * next step, on failure it reports the error; once cancelled it does neither.
 */
public abstract class UploadTask implements Runnable {
    protected final NNGStepwiseTaskService service;
    public final UploadStep step;
    /**
     * The record this task works on; set in prepare, as the service reads it when it cancels.
     */
    public volatile BasePopupDialog record;
    private volatile boolean cancelled;
    private volatile ApiCall<?> running;

    protected UploadTask(NNGStepwiseTaskService service, UploadStep step) {
        this.service = service;
        this.step = step;
    }

    /**
     * @return false when the record has nothing to do in this step, which is then skipped
     */
    public boolean prepare(BasePopupDialog record) {
        this.record = record;
        return isNeeded((PostingRecord) record);
    }

    protected abstract boolean isNeeded(PostingRecord record);

    /**
     * Does the step's requests one after another on the calling pool thread.
     */
    protected abstract void work(PostingRecord record) throws Exception;

    public void executeOnExecutor(ExecutorService executor, BasePopupDialog... records) {
        record = records[0];
        executor.execute(this);
    }

    public void cancel() {
        cancelled = true;
        ApiCall<?> call = running;
        if (call != null) {
            call.cancel();
        }
    }

    protected boolean isCancelled() {
        return cancelled || record.step == UploadStep.CANCEL;
    }

    /**
     * Runs the call and waits for its result; a cancel of this task cancels the call.
     */
    protected <T> T execute(ApiCall<T> call) throws Exception {
        running = call;
        if (cancelled) {
            call.cancel();
        }
        try {
            return call.execute();
        } finally {
            running = null;
        }
    }

    @Override
    public final void run() {
        BasePopupDialog record = this.record;
        if (isCancelled()) {
            return;
        }
        try {
            work((PostingRecord) record);
        } catch (Throwable t) {
            if (!isCancelled()) {
                service.reportError(record, messageOf(t));
            }
            return;
        }
        if (!isCancelled()) {
            service.advanceStep(record);
        }
    }

    private String messageOf(Throwable t) {
        String message = t instanceof ApiException ? ((ApiException) t).getErrorMessage() : t.getMessage();
        return message != null ? message : service.getString(R.string.common_msg_error_upload_file_failed);
    }
}
