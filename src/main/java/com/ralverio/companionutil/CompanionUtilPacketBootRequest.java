package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the console to start the first of the given title ids it has. Body: int32 count, then the
 * title ids as strings.
 */
final class CompanionUtilPacketBootRequest extends CompanionUtilPacket {

    static final int ID = 10;

    private final ArrayList<String> titleIds;

    CompanionUtilPacketBootRequest(List<String> titleIds) throws CompanionUtilPacketCreateException {
        super(ID);
        this.titleIds = (titleIds == null) ? new ArrayList<String>() : new ArrayList<String>(titleIds);
        for (String id : this.titleIds) {
            checkString(id);
        }
    }

    @Override
    void putBody(Body body) {
        body.putInt(titleIds.size());
        for (String id : titleIds) {
            body.putString(id);
        }
    }
}
