package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * The rows of an ASQ (account service query) of the backend: one request by the query's id, its status, and
 * its rows of string columns. The request blocks; it runs on a worker thread.
 */
public class AsqDataCollector {
    private String status;
    private JSONArray rows = new JSONArray();

    public void invokeAsqRequest(String asqId) throws Exception {
        ItvEdgeManager edge = ItvSession.getInstance().getEdgeManager();
        if (edge == null) {
            throw new IllegalStateException("Not logged in");
        }
        java.util.Map<String, Object> args = new java.util.HashMap<>();
        args.put("id", asqId);
        JSONObject answer = edge.requestM11Object("asq", "request", args);
        status = answer.optString("status");
        JSONArray answered = answer.optJSONArray("rows");
        rows = answered != null ? answered : new JSONArray();
    }

    /** The last query answered OK. */
    public boolean isAsqStatus() {
        return "OK".equalsIgnoreCase(status);
    }

    public int getNumDataRows() {
        return rows.length();
    }

    /** The columns of a row ([] when there is no such row). */
    public String[] getParsedRowData(int row) {
        JSONArray columns = rows.optJSONArray(row);
        String[] values = new String[columns != null ? columns.length() : 0];
        for (int i = 0; i < values.length; i++) {
            values[i] = columns.optString(i);
        }
        return values;
    }

    /** A column of a row, or null when there is none. */
    public String getItemFromRowData(int row, int column) {
        String[] columns = getParsedRowData(row);
        return column < columns.length ? columns[column] : null;
    }

    public void clearData() {
        status = null;
        rows = new JSONArray();
    }
}
