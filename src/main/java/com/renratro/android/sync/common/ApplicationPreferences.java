/*
 * Wraps a private SharedPreferences file named my_contacts_backup and exposes it as a
 * SharedPreferences itself, forwarding each interface method to the wrapped instance. It also adds
 * typed getters and setters for a few app keys. These go through private get and set overloads,
 * which call this class's own getString, edit and similar methods, so all reads and writes reach
 * the same file. Each setter opens its own editor and commits at once, returning the commit
 * result. The sync batch size is stored as text and parsed on each read.
 */
package com.renratro.android.sync.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ApplicationPreferences implements SharedPreferences
{
	private static final String SYNC_SAVE_BATCH = "syncsavebatch";
	private static final String CONNECTED_BLUR_ACCOUNT_TYPE = "connectedbluraccounttype";
	private static final String UNCONNECTED_BLUR_ACCOUNT_TYPE = "unconnectedbluraccounttype";
	private static final String IGNORE_CONTACT_PHOTO = "IgnoreContactPhoto";

	/**
	 * Kept as text to match how the batch size is stored, so getSyncSaveBatch parses it; with no
	 * saved value the result is 50.
	 */
	private static final String DEFAULT_SYNC_SAVE_BATCH = "50";

    private static final String SHARED_PREFERENCES_NAME = "my_contacts_backup";

	private final SharedPreferences f_sharedPreferences;

	public ApplicationPreferences( Context context )
	{
		// MODE_PRIVATE keeps the file to this app, and instances built from any context of the app
		// read and write the same named file.
		f_sharedPreferences = context.getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
	}

	public boolean clearAll()
	{
		// A single editor clears and commits, so all keys in the file are removed in one write,
		// including ones written by other code through edit(); the result is the commit's success
		// flag.
		Editor editor = edit();
		editor.clear();
		return editor.commit();
	}

	public int getSyncSaveBatch()
	{
		// Parses the stored text on each call; for example "100" gives 100, while non-numeric text
		// stored through setSyncSaveBatch makes Integer.parseInt throw NumberFormatException here.
		return Integer.parseInt( get( SYNC_SAVE_BATCH, DEFAULT_SYNC_SAVE_BATCH ) );
	}

	/**
	 * Takes a string to match the stored form; nothing here checks that it is numeric.
	 */
	public boolean setSyncSaveBatch( String syncSaveBatch )
	{
		return set( SYNC_SAVE_BATCH, syncSaveBatch );
	}

	public String getConnectedBlurAccountType()
	{
		return get( CONNECTED_BLUR_ACCOUNT_TYPE, null );
	}

	public boolean setConnectedBlurAccountType( String accountType )
	{
		return set( CONNECTED_BLUR_ACCOUNT_TYPE, accountType );
	}

	public String getUnConnectedBlurAccountType()
	{
		return get( UNCONNECTED_BLUR_ACCOUNT_TYPE, null );
	}

	public boolean setUnConnectedBlurAccountType( String accountType )
	{
		return set( UNCONNECTED_BLUR_ACCOUNT_TYPE, accountType );
	}

	public boolean getIgnoreContactPhoto()
	{
		// The value is read as text, not as a boolean preference; only text equal to "true",
		// ignoring case, yields true, and a missing key falls back to "false".
		return Boolean.parseBoolean( getString( IGNORE_CONTACT_PHOTO, "false" ) );
	}

	/**
	 * The get overloads are chosen by the type of the default value, and each routes through this
	 * class's public getter rather than the wrapped preferences directly.
	 */
	private String get( String key, String defaultValue )
	{
		return getString( key, defaultValue );
	}

	private long get( String key, long defaultValue )
	{
		return getLong( key, defaultValue );
	}

	private int get( String key, int defaultValue )
	{
		return getInt( key, defaultValue );
	}

	private float get( String key, float defaultValue )
	{
		return getFloat( key, defaultValue );
	}

	private boolean get( String key, boolean defaultValue )
	{
		return getBoolean( key, defaultValue );
	}

	/**
	 * Each set overload opens a new editor and commits at once, so one call writes one key; commit
	 * blocks until the write finishes and returns false if it fails.
	 */
	private boolean set( String key, String value )
	{
		Editor editor = edit();

		editor.putString( key, value );

		return editor.commit();
	}

	private boolean set( String key, long value )
	{
		Editor editor = edit();

		editor.putLong( key, value );

		return editor.commit();
	}

	private boolean set( String key, int value )
	{
		Editor editor = edit();

		editor.putInt( key, value );

		return editor.commit();
	}

	private boolean set( String key, boolean value )
	{
		Editor editor = edit();

		editor.putBoolean( key, value );

		return editor.commit();
	}

	private boolean set( String key, float value )
	{
		Editor editor = edit();

		editor.putFloat( key, value );

		return editor.commit();
	}

	@Override
	public boolean contains( String key )
	{
		return f_sharedPreferences.contains( key );
	}

	@Override
	public Editor edit()
	{
		// Hands out the wrapped file's editor, so edits made through it land in the same file as
		// the typed setters.
		return f_sharedPreferences.edit();
	}

	@Override
	public Map<String, ?> getAll()
	{
		return f_sharedPreferences.getAll();
	}

	@Override
	public boolean getBoolean( String key, boolean defaultValue )
	{
		return f_sharedPreferences.getBoolean( key, defaultValue );
	}

	@Override
	public float getFloat( String key, float defaultValue )
	{
		return f_sharedPreferences.getFloat( key, defaultValue );
	}

	@Override
	public int getInt( String key, int defaultValue )
	{
		return f_sharedPreferences.getInt( key, defaultValue );
	}

	@Override
	public long getLong( String key, long defaultValue )
	{
		return f_sharedPreferences.getLong( key, defaultValue );
	}

	@Override
	public String getString( String key, String defaultValue )
	{
		return f_sharedPreferences.getString( key, defaultValue );
	}

	@Override
	public void registerOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener )
	{
		// The listener registers on the wrapped preferences, so change callbacks receive that
		// instance rather than this wrapper.
		f_sharedPreferences.registerOnSharedPreferenceChangeListener( listener );
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener )
	{
		f_sharedPreferences.unregisterOnSharedPreferenceChangeListener( listener );
	}
}
