/*
 * Turns a JSON array of server entries into Server objects and skips any entry whose "hide" field
 * is non-zero. A missing field or a wrong type throws JSONException out of parse, so one bad entry
 * fails the whole list.
 */
package com.jaltatec.wasel.parsers;

import com.jaltatec.wasel.models.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ServersParser {
    private static final String tag = ServersParser.class.getSimpleName();
    private static final String HIDE = "hide";
    private static final String LOADED = "loaded";
    private static final String NAME = "name";
    private static final String ADDRESS = "address";
    private static final String PROTO = "proto";
    private static final String VIP = "private";
    private static final String DRIVER = "driver_type";


    private ServersParser() {
    }


    public static ArrayList<Server> parse(String json) throws JSONException {
        ArrayList<Server> result = new ArrayList<Server>();
        JSONArray jsonServers = new JSONArray(json);

        int serversCount = jsonServers.length();
        for (int i = 0; i < serversCount; i++) {
            boolean serverIsHidden = (jsonServers.getJSONObject(i).getInt(HIDE) != 0);
            if (!serverIsHidden) {
                // Example: for entries with hide 0 and hide 1, only the first is kept, so the
                // hidden flag passed here is always false; the fourth argument is true when
                // "private" is 0.
                Server server = new Server(0, 0, serverIsHidden, jsonServers.getJSONObject(i).getInt(VIP) == 0, null, null, null, jsonServers
                        .getJSONObject(i).getString(NAME), jsonServers.getJSONObject(i).getString(ADDRESS), jsonServers
                        .getJSONObject(i).getString(DRIVER), jsonServers.getJSONObject(i).getString(PROTO), jsonServers
                        .getJSONObject(i).getInt(LOADED), "", "", 0, "", null);
                result.add(server);
            }
        }

        return result;
    }

}
