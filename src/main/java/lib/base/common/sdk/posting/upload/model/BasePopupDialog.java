package lib.base.common.sdk.posting.upload.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a posting record the service steps through: its task id, the step it is at and
 * the steps it needs. Despite its name it is a record passed in intents, not a dialog.
 */
public abstract class BasePopupDialog implements Parcelable {
    /**
     * Below 0 until the service gives the record a task id.
     */
    public int taskId = -1;
    public UploadStep step;
    public List<UploadStep> steps;

    protected BasePopupDialog() {
    }

    protected BasePopupDialog(Parcel in) {
        taskId = in.readInt();
        String name = in.readString();
        step = name == null ? null : UploadStep.valueOf(name);
        ArrayList<String> names = in.createStringArrayList();
        if (names != null) {
            steps = new ArrayList<>();
            for (String n : names) {
                steps.add(UploadStep.valueOf(n));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(taskId);
        out.writeString(step == null ? null : step.name());
        ArrayList<String> names = null;
        if (steps != null) {
            names = new ArrayList<>();
            for (UploadStep s : steps) {
                names.add(s.name());
            }
        }
        out.writeStringList(names);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
