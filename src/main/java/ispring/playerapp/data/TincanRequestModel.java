/*
 * Saves a TincanRequest as a row of the "tincan_request" table, so requests can be kept and sent
 * later. The constructor and getRequest convert between the two types and carry the row id both
 * ways, so a request that has been restored can update or delete its own row. The headers map is
 * flattened into a single string column of alternating keys and values joined by "[&]", and split
 * back apart when read.
 */
package ispring.playerapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ispring.playerapp.tincan.TincanRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "tincan_request", daoClass = TincanRequestModelDaoImpl.class)
public class TincanRequestModel
{
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_HEADERS = "headers";
    public static final String COLUMN_METHOD = "method";
    public static final String COLUMN_POST_DATA = "post_data";

    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private int m_id;

    @DatabaseField(canBeNull = false, columnName = COLUMN_URL)
    private String m_url;

    @DatabaseField(canBeNull = false, columnName = COLUMN_HEADERS)
    private String m_headers;

    @DatabaseField(canBeNull = false, columnName = COLUMN_METHOD)
    private String m_method;

    @DatabaseField(canBeNull = true, columnName = COLUMN_POST_DATA)
    private String m_postData;

    public TincanRequestModel()
    {
    }

    public TincanRequestModel(TincanRequest request)
    {
        // Copies the model id so that saving again targets the existing row instead of inserting a
        // new one.
        m_id = request.getModelId();
        setUrl(request.url);
        setMethod(request.method);
        setHeaders(request.headers);
        setPostData(request.postData);
    }

    public TincanRequest getRequest()
    {
        TincanRequest request = new TincanRequest(getUrl(), getMethod(), getHeaders(), getPostData());
        request.setModelId(m_id);
        return request;
    }

    public int getId()
    {
        return m_id;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

    public String getMethod()
    {
        return m_method;
    }

    public void setMethod(String method)
    {
        m_method = method;
    }

    public String getPostData()
    {
        return m_postData;
    }

    public void setPostData(String postData)
    {
        m_postData = postData;
    }

    public Map<String, String> getHeaders()
    {
        Map<String, String> map;
        if (m_headers == null)
        {
            map = null;
        }
        else
        {
            map = new HashMap<>();
            // StringUtils.split treats each character of "[&]" as a separator and drops empty
            // tokens. For example, "A[&]1[&]B[&]2" becomes A,1,B,2, which gives {A=1, B=2}. Keys
            // and values therefore must be non-empty and free of '[', '&' and ']'.
            String[] headers = StringUtils.split(m_headers, "[&]");
            // If the token count is odd, the pairs can't be matched up, so an empty map is
            // returned instead of shifted pairs.
            if (headers.length % 2 == 0)
            {
                for (int i = 0; i < headers.length; i += 2)
                {
                    String key = headers[i];
                    String value = headers[i + 1];
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    public void setHeaders(Map<String, String> headers)
    {
        if (headers == null)
        {
            m_headers = null;
        }
        else
        {
            // Adds key then value for each entry. An empty map is stored as an empty string, which
            // reads back as an empty map.
            List<String> list = new ArrayList<>(headers.size() * 2);
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                list.add(entry.getKey());
                list.add(entry.getValue());
            }
            m_headers = StringUtils.join(list, "[&]");
        }
    }
}
