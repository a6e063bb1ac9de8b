/*
 * Value object for one HTTP request (URL, method, headers, optional body) that can be passed
 * through Android Parcels, plus a mutable model id linking it to its stored database row. The
 * public fields are final, but the headers map is the caller's own object, since the constructor
 * keeps the reference it is given.
 */
package ispring.playerapp.tincan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TincanRequest implements Parcelable {
    public final String url;
    public final String method;
    public final Map<String, String> headers;
    public final String postData;
    /**
     * Zero means not stored: TincanStorage.deleteRequest skips ids that are not positive, and
     * storeRequest fills the id in after insertion.
     */
    private int m_modelId;

    public TincanRequest(String url, String method, Map<String, String> headers, String postData) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.postData = postData;
    }

    public int getModelId() {
        return m_modelId;
    }

    public void setModelId(int modelId) {
        m_modelId = modelId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly: url, method, postData, header
        // count, then key/value pairs, so two headers write 2 followed by four strings. The model
        // id is not written, so a copy read back starts with id 0.
        dest.writeString(url);
        dest.writeString(method);
        dest.writeString(postData);
        dest.writeInt(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<TincanRequest> CREATOR = new Creator<TincanRequest>() {
        @Override
        public TincanRequest createFromParcel(Parcel in) {
            final String url = in.readString();
            final String method = in.readString();
            final String postData = in.readString();
            final int headerCount = in.readInt();
            final Map<String, String> headers = new HashMap<String, String>(headerCount);
            for (int i = 0; i < headerCount; i++) {
                final String key = in.readString();
                final String value = in.readString();
                headers.put(key, value);
            }
            return new TincanRequest(url, method, headers, postData);
        }

        @Override
        public TincanRequest[] newArray(int size) {
            return new TincanRequest[size];
        }
    };
}
