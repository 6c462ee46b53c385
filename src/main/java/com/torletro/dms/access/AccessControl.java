/*
 * Keeps an allow list of MAC addresses with expiry times, saved as "mac expiry" lines in the
 * private app file "AccessControl", plus an auto-allow switch stored in settings. The constructor
 * reads that file through the static host, so host is assigned first. isAllowed answers from
 * autoAllow or the list, and lookupMac maps an IP to a MAC through a cache filled from
 * /proc/net/arp. allow and deny change the list and rewrite the whole file. host, settings and
 * autoAllow are static and shared, so each construction replaces them and sets autoAllow to false
 * in memory.
 */
package com.torletro.dms.access;

import android.content.Context;

import com.torletro.jsbridge.JsBridge;
import com.torletro.dms.spark.util.Storage;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public final class AccessControl
{
	private static JsBridge host = null;

	public AccessControl(JsBridge parentServer)
	{
		// Must come before loadEntries, which reaches the file through host.getActivity().
		host = parentServer;
		entries = loadEntries();
		settings = new Settings(host.getActivity(), "DMS-Setting");
		autoAllow = false;
	}
	
	public final String[] getMacs()
	{
		// Returns null instead of an empty array, so callers must check for null.
		if (entries.isEmpty()) return null;
		
		return entries.getMacs();
	}
	
	public static void setAutoAllow(boolean aa)
	{
		// Only a real change is written and committed to settings; repeating the current value
		// does no storage work.
		if (aa != autoAllow)
		{
			autoAllow = aa;
			settings.putBoolean("AutoAllow", autoAllow);
			settings.commit();
		}
	}
	
	public static boolean getAutoAllow()
	{
		return autoAllow;
	}
	
	public final boolean isAllowed(String mac)
	{
		if (mac == null || mac.length() == 0) return false;
		// A null or empty mac is refused even when auto-allow is on.
		if (autoAllow) return true;

		AccessEntry entry = entries.find(mac);
		if (entry != null)
		{
			// The comparison is strict, so an entry whose expiry equals the current time is still
			// allowed. An expired entry is removed in memory only and stays in the file until the
			// next allow or deny saves the list.
			if (entry.expiry < System.currentTimeMillis())
			{
				entries.remove(entry);
			}
			else
			{
				return true;
			}
		}
		
		return false;
	}
	
	public final String lookupMac(String ip)
	{
		String mac = arpCache.get(ip);
		
		if(mac == null || mac.length() == 0)
		{
			// A miss rereads the whole /proc/net/arp table, replacing every cached pair; if the ip
			// is still absent, "" is returned.
			arpCache.clear();
		
			BufferedReader bufferedReader = null;
			try
			{
				bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
				String readLine = null;
				// skip the header line
				bufferedReader.readLine();
				
				while((readLine = bufferedReader.readLine()) != null)
				{
					// field[0] == ip; field[3] == mac;
					String[] arpFields = readLine.split(" +");
					// Splitting on runs of spaces keeps the columns aligned; for a line with
					// fields ip, type, flags, mac, field 3 is the mac.
					if (arpFields != null && arpFields.length >= 4)
					{
						arpCache.put(arpFields[0], arpFields[3]);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (bufferedReader != null)
						bufferedReader.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			
			mac = arpCache.get(ip);		
		}
		
		return mac == null ? "" : mac;
	}
	
	public final void allow(String mac)
	{
		// An existing mac keeps its old expiry, because allow does not extend it.
		if (entries.containsMac(mac)) return;
		
		// allowed for one week
		AccessEntry entry = new AccessEntry(mac, System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
		entries.add(entry);
		
		saveEntries(entries);
	}
	
	public final void deny(String mac)
	{
		if (entries.containsMac(mac) == false) return;
		
		entries.removeMac(mac);

		saveEntries(entries);
	}

	public final void clear() {
		setAutoAllow(false);
		// Together with setAutoAllow(false), this leaves nothing to restore, since the deleted
		// file means loadEntries starts empty.
		entries.removeAllElements();
		if (Storage.fileExists(host.getActivity(), "AccessControl"))
			host.getActivity().deleteFile("AccessControl");
	}
	
	private static Settings settings;
	private static boolean autoAllow = false;
	private AccessList entries = new AccessList();
	private HashMap<String, String> arpCache = new HashMap<String, String>();
	
	private static AccessList loadEntries()
	{		
		BufferedReader reader = null;
		AccessList entries = new AccessList();

		if (Storage.fileExists(host.getActivity(), "AccessControl"))
		try
		{
			reader = new BufferedReader(new FileReader(Storage.openFile(host.getActivity(), "AccessControl").getFD()));
			// A file with nothing ready to read gives an empty list.
			if (!reader.ready())
			{
				reader.close();
				return entries;
			}
						
			String line = reader.readLine();
			while (line != null)
			{
				// field[0] == mac; field[1] == expiry;
				String[] fields = line.split(" ");
	
				// always 2 fields
				if (fields.length != 2)
				{
					line = reader.readLine();
					continue;
				}
	
				// mac format
				if (fields[0].matches("..:..:..:..:..:..") == false)
				{
					line = reader.readLine();
					continue;
				}
				
				AccessEntry entry = new AccessEntry(fields[0], Long.parseLong(fields[1]));
				entries.add(entry);
	
				line = reader.readLine();
			}
		}
		catch (IOException e)
		{
			Logger.error("AccessControl", "[readAccessControlFile] Read AccessControl file fail.");
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return entries;
	}
	
	private static void saveEntries(AccessList entries)
	{	
		// An empty list is written as an empty file, so after the last deny no old lines remain
		// to be loaded again on the next start.
		if (entries == null) return;
		
		BufferedWriter writer = null;		
		try
		{
			// MODE_PRIVATE truncates the file, so each save writes the full list again.
			writer = new BufferedWriter(new FileWriter(host.getActivity().openFileOutput("AccessControl", Context.MODE_PRIVATE).getFD()));

			StringBuilder line = new StringBuilder();
			for (int i = 0; i < entries.size(); i++)
			{
				line.setLength(0);
				// Writes the same one-space "mac expiry" format that loadEntries splits and
				// parses.
				line.append(entries.get(i).mac).append(" ").append(entries.get(i).expiry);
				writer.write(line.toString());
				writer.newLine();
			}
		}
		catch (FileNotFoundException e)
		{
			Logger.error("AccessControl", "[saveAccessControlFile] FileNotFoundException.");
		}
		catch (IOException e)
		{
			Logger.error("AccessControl", "[saveAccessControlFile] IOException.");
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
