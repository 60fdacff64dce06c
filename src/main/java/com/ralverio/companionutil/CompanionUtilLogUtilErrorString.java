/*
 * Maps numeric result codes to localized messages for two situations, login and GAME/RP boot,
 * looking the string resources up by name through CompanionUtilResource. Each method returns an
 * empty string for codes that need no message and a fixed message for the codes it lists. Any
 * other code gets a generic message plus a second line with the converted code in upper-case
 * hexadecimal.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

/**
 * This class provides methods to get UI string for error.
 */
public class CompanionUtilLogUtilErrorString
{
    /**
     * Inserted into the device-registration-limit message for code 26 as the text "16".
     */
    private static final int DEVICE_REGISTER_MAX = 16;

    /**
     * Resolves a string resource id by name at run time, through CompanionUtilResource rather than
     * a generated R field.
     */
    private static int R_string(Context context, String e_names) {
        return CompanionUtilResource.getResourceId(context, "string", e_names);
    }

    /**
     * Gets UI string with login error.
     *
     * @param context Context of Activity
     * @param result Login result error
     * @return UI string
     */
    public static String getStringForLogin(Context context, int result)
    {
        String stringRet = "";
        switch (result)
        {
            // Code 0 needs no message and returns the initial empty string.
            case 0:
                break;

            case 2:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_need_this_app"));
                break;

            case 3:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_need_system_update"));
                break;

            // Several codes share one message by falling through to the same lookup.
            case 6:
            case 14:
            case 30:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_login"));
                break;

            case 7:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_login_error_maximum_user_logon"));
                break;

            case 8:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
                break;

            case 17:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
                break;

            case 21:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4"));
                break;

            case 2050:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
                break;
            case 2051:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
                break;
            case 33:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_login_error_play_time"));
                break;
            case 26:
                // String.format fills the resource text with the limit converted to a string.
                stringRet = String.format(context.getResources().getString(
                                R_string(context, "com_ralverio_companionutil_msg_error_register_device_over")),
                        Integer.toString(DEVICE_REGISTER_MAX));
                break;

            default:
                // Unlisted codes get the generic message and a second line such as "(C-1A2B)". The
                // code is passed through CompanionUtilResult.convertErrorCode, written in
                // hexadecimal, and upper-cased with an English locale so the letters do not change
                // with the device language.
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_error_occurred"));
                stringRet += "\n";
                stringRet += "(C-"
                        + Integer.toHexString(CompanionUtilResult.convertErrorCode(result)).toUpperCase(Locale.ENGLISH)
                        + ")";
                break;
        }

        return stringRet;
    }

    /**
     * Gets UI string with GAME/RP boot error.
     *
     * @param context Context of Activity
     * @param result Login result error
     * @return UI string
     */
    public static String getStringForGameBoot(Context context, int result)
    {
        String stringRet = "";
        switch (result)
        {
            // Codes 0 and 10 return the empty string here; in getStringForLogin, code 10 reaches
            // the generic message instead.
            case 0:
            case 10:
                break;

            // The same number can mean a different message in each method: 14 gives the
            // could-not-start text here but the could-not-login text for login.
            case 12:
            case 14:
            case 16:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
                break;

            case 18:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_other_user_using"));
                break;

            case 8:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
                break;

            case 17:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
                break;

            case 2050:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
                break;
            case 2051:
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
                break;

            default:
                // Same generic fallback as for login, with the converted code in upper-case
                // hexadecimal on its own line.
                stringRet = context.getResources().getString(
                        R_string(context, "com_ralverio_companionutil_msg_error_occurred"));
                stringRet += "\n";
                stringRet += "(C-"
                        + Integer.toHexString(CompanionUtilResult.convertErrorCode(result)).toUpperCase(Locale.ENGLISH)
                        + ")";
                break;
        }

        return stringRet;
    }
}
