/*
 * Runs a record through an ordered list of upload steps, one task per step, on one background
 * message thread. onStartCommand reads a record from the intent and either cancels it or posts it
 * with sendStep. The handler picks a PhotoUploadTask or ApiCallTask for the record's current step,
 * stores it in tasks under the record's taskId, and runs it on the pool. advanceStep moves the
 * record to the next entry of its steps list and posts it again until the step becomes DONE.
 * Going, error, cancel and done events are posted to the same handler and sent out as broadcasts
 * limited to this app's package.
 */
package com.navercorp.nng.android.sdk.upload;

import lib.base.common.sdk.posting.upload.PostingEvent;
import lib.base.common.sdk.posting.upload.model.BasePopupDialog;
import lib.base.common.sdk.posting.upload.model.PostingRecord;
import lib.base.common.sdk.posting.upload.model.UploadStep;
import lib.base.common.sdk.posting.upload.task.ApiCallTask;
import lib.base.common.sdk.posting.upload.task.PhotoUploadTask;
import lib.base.common.sdk.posting.upload.task.UploadTask;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NNGStepwiseTaskService extends Service {
    public static final int NO_ACTION = 0;
    /**
     * Created in onCreate; sendStep and sendEvent post through it, so they need onCreate to have
     * run first.
     */
    public ServiceHandler handler;
    /**
     * Maps a taskId to the task for that record's current step; an entry present for an id makes a
     * start request for that id be dropped. Both the main thread (cancelTask) and the handler
     * thread touch it.
     */
    public ConcurrentHashMap<Integer, UploadTask> tasks = new ConcurrentHashMap<>();
    /**
     * At most three tasks run at once; later ones wait in the pool's queue.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(3);

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        // Every step and event message is handled in order on this one thread, so handleMessage
        // never runs alongside itself.
        HandlerThread thread = new HandlerThread("messageQueue");
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A service created again gets its own thread and pool.
        handler.getLooper().quitSafely();
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Parcelable preData;
        preData = intent.getParcelableExtra("PARAM_STEP_DATA");

        if (preData != null) {
            BasePopupDialog record = (BasePopupDialog) preData;
            // Action 1 starts with a running-task check, 2 cancels, and any other value, a missing
            // extra included, starts without that check.
            int action = intent.getIntExtra("PARAM_POSTING_SERVICE_ACTION", NO_ACTION);
            //Start step unless a task for this data is already running.
            if (action == 1) {
                //When this data has no task yet, set new taskId.
                if (record.taskId < 0) {
                    // The time in milliseconds times ten is cut to its low 32 bits and made
                    // non-negative, e.g. 1000 ms gives 10000; cancelTask also uses this id as a
                    // notification id.
                    record.taskId = Math.abs((int) (System.currentTimeMillis() * 10L));
                }

                if (tasks.get(record.taskId) == null) {
                    //No tasks running
                } else {
                    // A second start for an id that already has a task is ignored.
                    return Service.START_NOT_STICKY;
                }
            }
            //Cancel step.
            else if (action == 2) {
                cancelTask(record);
                return Service.START_NOT_STICKY;
            }
            //When this data has no task yet, set new taskId.
            else {
                if (record.taskId < 0) {
                    record.taskId = Math.abs((int) (System.currentTimeMillis() * 10L));
                }
            }
            sendStep(record);
        }

        return Service.START_NOT_STICKY;
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each event becomes a broadcast carrying its type, record and error message.
            if (msg.obj instanceof PostingEvent) {
                PostingEvent event = (PostingEvent) msg.obj;
                Intent intent = new Intent("navergame.sdk.posting.event");
                intent.setPackage(getBaseContext().getPackageName());
                intent.putExtra("broadType", event.type);
                intent.putExtra("postingData", event.record);
                intent.putExtra("errorMessage", event.errorMessage);
                getBaseContext().sendBroadcast(intent);
                return;
            } else if (msg.obj instanceof BasePopupDialog) {
                BasePopupDialog record = (BasePopupDialog) msg.obj;
                // CANCEL sends nothing here, since cancelTask already sent its CANCEL event.
                if (record.step == UploadStep.DONE || record.step == UploadStep.CANCEL) {
                    if (record.step == UploadStep.DONE) {
                        removeTask(record);
                        PostingEvent event = new PostingEvent();
                        event.record = (PostingRecord) record;
                        event.type = PostingEvent.EventType.DONE;
                        sendEvent(event);
                    }
                } else {
                    UploadTask task = null;
                    if (UploadStep.PHOTO_UPLOAD == record.step) {
                        task = new PhotoUploadTask(NNGStepwiseTaskService.this, record.step);
                        // put replaces any earlier task under the same id, so the map holds only
                        // the current step's task.
                        tasks.put(record.taskId, task);
                    } else if (UploadStep.API_CALL == record.step) {
                        task = new ApiCallTask(NNGStepwiseTaskService.this, record.step);
                        tasks.put(record.taskId, task);
                    } else {
                        // Any step with no task, null included, turns into CANCEL and is posted
                        // again, where it is dropped with no event.
                        record.step = UploadStep.CANCEL;
                        sendStep(record);
                    }

                    if (task != null) {
                        // When prepare returns false the step is skipped: no GOING event, no run,
                        // and advanceStep moves on while the map entry stays until replaced.
                        if (task.prepare(record)) {
                            PostingEvent event = new PostingEvent();
                            event.record = (PostingRecord)record;
                            event.type = PostingEvent.EventType.GOING;
                            sendEvent(event);
                            task.executeOnExecutor(executor, record);
                        } else {
                            advanceStep(record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends ERROR and forgets the task; the record's step is left as is, so no further step is
     * posted.
     */
    public void reportError(BasePopupDialog record, String message) {
        PostingEvent event = new PostingEvent();
        event.record = (PostingRecord)record;
        event.type = PostingEvent.EventType.ERROR;
        event.errorMessage = message;
        sendEvent(event);
        removeTask(record);
    }

    public final void sendEvent(PostingEvent event) {
        Message message = Message.obtain();
        message.obj = event;
        handler.sendMessage(message);
    }

    /**
     * With a running task, marks its record CANCEL and cancels it; otherwise clears the
     * notification with the taskId as its id. Either way the task is forgotten, CANCEL is sent,
     * and the result is always true.
     */
    public boolean cancelTask(BasePopupDialog record) {
        if (record == null) {
            return true;
        }

        UploadTask task = tasks.get(record.taskId);
        if (task != null) {
            task.record.step = UploadStep.CANCEL;
            task.cancel();
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(record.taskId);
        }
        removeTask(record);
        PostingEvent event = new PostingEvent();
        event.record = (PostingRecord)record;
        event.type = PostingEvent.EventType.CANCEL;
        sendEvent(event);
        return true;
    }

    /**
     * Example with steps [PHOTO_UPLOAD, API_CALL]: a null step becomes PHOTO_UPLOAD, PHOTO_UPLOAD
     * (index 0) becomes API_CALL, and API_CALL (index 1, 2 not below 2) becomes DONE. A step not
     * in the list gives index -1 and so moves to the first entry.
     */
    public void advanceStep(BasePopupDialog record) {
        if (record == null) {
            reportError(record, null);
            return;
        }

        int index = 0;

        if (record.steps != null && record.steps.size() > 0) {
            if (record.step == null) {
                record.step = record.steps.get(0);
            } else {
                index = 0;

                if (record.steps != null) {
                    index = record.steps.indexOf(record.step);
                }

                // After the last entry of the list the record is done.
                if (record.steps != null && (index + 1) < record.steps.size()) {
                    record.step = record.steps.get(index + 1);
                } else {
                    record.step = UploadStep.DONE;
                }
            }
        } else {
            // With a null or empty step list the record finishes at once.
            record.step = UploadStep.DONE;
            index = 0;

            if (record.steps != null)
                index = record.steps.indexOf(record.step);

            if (record.steps != null && (index + 1) < record.steps.size())
                record.step = record.steps.get(index + 1);

        }

        if (record.step != null) {
            sendStep(record);
        }
    }

    /**
     * The record is handled after any message already queued on the handler thread.
     */
    public void sendStep(BasePopupDialog record) {
        Message msg = new Message();
        msg.obj = record;
        handler.sendMessage(msg);
    }

    /**
     * A null record or an id with no entry leaves the map unchanged.
     */
    public final void removeTask(BasePopupDialog record) {
        if (record == null) {
            return;
        }
        tasks.remove(record.taskId);
    }


}
