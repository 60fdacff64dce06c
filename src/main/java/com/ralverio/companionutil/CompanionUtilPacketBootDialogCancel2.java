package com.ralverio.companionutil;

/**
 * Declines the confirm step of a BootResult2 31: the console keeps the running title. Body:
 * int32 dialog id.
 */
final class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {

    static final int ID = 38;

    private final int dialogId;

    CompanionUtilPacketBootDialogCancel2(int dialogId) {
        super(ID);
        this.dialogId = dialogId;
    }

    @Override
    void putBody(Body body) {
        body.putInt(dialogId);
    }
}
