/*
 * Holds package-visible constants and has no behavior: integer ids for messages, string keys for
 * the data sent with them, and integer flags for listener types. Code that sends these messages
 * and code that handles them must use the same values.
 */
package com.melrolia.fmradio;

public class FMRadioListener {

	/**
	 * Every message id here is distinct, but they are not declared in numeric order: the scan ids
	 * 12 and 13 follow 16, audio focus change is 30, and toast and refresh are 100 and 101. Check
	 * the whole list before choosing a new value.
	 */
	static final int MSGID_UPDATE_RDS = 1;

	static final int MSGID_UPDATE_CURRENT_STATION = 2;

	static final int MSGID_ANTENNA_UNAVAILABE = 3;

	static final int MSGID_SWITCH_ANNTENNA = 4;

	static final int MSGID_SET_RDS_FINISHED = 5;

	static final int MSGID_SET_CHANNEL_FINISHED = 6;

	static final int MSGID_SET_MUTE_FINISHED = 7;

	static final int MSGID_POWERUP_FINISHED = 9;

	static final int MSGID_POWERDOWN_FINISHED = 10;

	static final int MSGID_FM_EXIT = 11;

	static final int MSGID_TUNE_FINISHED = 15;

	static final int MSGID_SEEK_FINISHED = 16;

	static final int MSGID_SCAN_CANCELED = 12;

	static final int MSGID_SCAN_FINISHED = 13;

	static final int MSGID_AUDIOFOCUS_FAILED = 14;

	static final int MSGID_AUDIOFOCUS_CHANGED = 30;

	static final int MSGID_ACTIVE_AF_FINISHED = 18;

	static final int MSGID_RECORD_STATE_CHANGED = 19;
	static final int MSGID_RECORD_ERROR = 20;
	static final int MSGID_RECORD_MODE_CHANED = 21;

	static final int MSGID_STARTRECORDING_FINISHED = 22;
	static final int MSGID_STOPRECORDING_FINISHED = 23;

	static final int MSGID_STARTPLAYBACK_FINISHED = 24;
	static final int MSGID_STOPPLAYBACK_FINISHED = 25;

	static final int MSGID_SAVERECORDING_FINISHED = 26;

	static final int MSGID_REFRESH = 101;
	static final int MSGID_SHOW_TOAST = 100;

	/* callback message */
	static final String CALLBACK_FLAG = "callback_flag";

	/**
	 * Match keys by their strings, not by the constant names; for example, KEY_RECORDING_STATE
	 * holds "key_is_recording_state".
	 */
	static final String KEY_IS_SEEK = "key_is_seek";

	static final String KEY_IS_SCAN = "key_is_scan";

	static final String KEY_IS_TUNE = "key_is_tune";

	static final String KEY_IS_POWER_UP = "key_is_power_up";

	static final String KEY_IS_POWER_DOWN = "key_is_power_down";

	static final String KEY_IS_SWITCH_ANNTENNA = "key_is_switch_anntenna";

	static final String KEY_SEEK_TO_STATION = "key_seek_to_station";

	static final String KEY_STATION_NUM = "key_station_num";

	static final String KEY_TUNE_TO_STATION = "key_tune_to_station";

	static final String KEY_PS_INFO = "key_ps_info";

	static final String KEY_RT_INFO = "key_rt_info";

	/* Audiofocus changed key */
	static final String KEY_AUDIOFOCUS_CHANGED = "key_audiofocus_changed";

	static final String KEY_RDS_STATION = "key_rds_station";

	static final String SWITCH_ANNTENNA_VALUE = "switch_anntenna_value";

	/* recording status callback message */
	static final String KEY_RECORDING_STATE = "key_is_recording_state";

	static final String KEY_RECORDING_ERROR_TYPE = "key_recording_error_type";

	static final String KEY_IS_RECORDING_MODE = "key_is_recording_mode";

	/* Listener */
	static final int LISTEN_RDSSTATION_CHANGED = 0x100010;

	/**
	 * Together with LISTEN_RDSSTATION_CHANGED above, the listener flags are six distinct hex
	 * values, all far above any message id.
	 */
	static final int LISTEN_PS_CHANGED = 0x100011;

	static final int LISTEN_RT_CHANGED = 0x100100;

	static final int LISTEN_RECORDSTATE_CHANGED = 0x100101;

	static final int LISTEN_RECORDERROR = 0x100110;
	static final int LISTEN_RECORDMODE_CHANGED = 0x100111;
}
