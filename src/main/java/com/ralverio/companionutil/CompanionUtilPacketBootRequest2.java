package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Boot request with the confirm step: dialog id 0 asks; the dialog id of a BootResult2 31
 * (another title runs) confirms closing it. Body: int32 dialog id, int32 option, int32 count,
 * then the title ids as strings.
 */
final class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket {

    static final int ID = 36;

    private final int dialogId;
    private final int option;
    private final ArrayList<String> titleIds;

    CompanionUtilPacketBootRequest2(int dialogId, int option, List<String> titleIds) throws CompanionUtilPacketCreateException {
        super(ID);
        this.dialogId = dialogId;
        this.option = option;
        this.titleIds = (titleIds == null) ? new ArrayList<String>() : new ArrayList<String>(titleIds);
        for (String id : this.titleIds) {
            checkString(id);
        }
    }

    @Override
    void putBody(Body body) {
        body.putInt(dialogId).putInt(option).putInt(titleIds.size());
        for (String id : titleIds) {
            body.putString(id);
        }
    }
}
