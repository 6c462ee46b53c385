/*
 * Serves a UPnP ContentDirectory that exposes the device's MediaStore images, audio and video as
 * three containers under one root, and streams the matching files over HTTP. Browse turns the
 * ObjectID, flag, filter, paging and sort arguments into MediaStoreHelper queries and returns
 * escaped DIDL-Lite; the per-type property maps translate DIDL property names into MediaStore
 * columns. executeAction holds a Browse from a device whose MAC is not yet allowed in
 * activeRequest and raises an AccessNotification; invokeAccessReq later hands that request to an
 * AccessRequestThread. streamingMediaContent parses the Folder/id.ext and Folder/TN/id.jpg URLs
 * built here, applies DLNA header rules and passes streams to StreamingTask workers.
 */
package com.torletro.dms.access;

import android.database.Cursor;

import com.torletro.jsbridge.JsBridge;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.UPnPError;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.didl.DidlItem;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.MediaUtils;
import com.torletro.dms.spark.xml.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ContentDirectory extends UPnPService {
	/**
	 * Folder names are the first path segment of every resource URL and the titles of the three
	 * containers; FOLDERNAME_THUMB is the extra middle segment of thumbnail URLs, e.g.
	 * Pictures/TN/17.jpg.
	 */
	public static final String FOLDERNAME_VIDEO = "Video";
	public static final String FOLDERNAME_AUDIO = "Music";
	public static final String FOLDERNAME_IMAGE = "Pictures";
	public static final String FOLDERNAME_THUMB = "TN";
	/**
	 * "0" is the root and "1" to "3" the type containers; an item ID is its type prefix plus the
	 * MediaStore row id, e.g. "V42" for video row 42.
	 */
	public static final String ID_ROOT =  "0";		// object ID
	public static final String ID_PICTURE = "1";	// object ID
	public static final String ID_MUSIC = "2";		// object ID
	public static final String ID_VIDEO = "3";		// object ID
	public static final String ID_PREFIX_PICTURE = "P";		// object ID
	public static final String ID_PREFIX_MUSIC = "M";		// object ID
	public static final String ID_PREFIX_VIDEO = "V";		// object ID
	/**
	 * Created in the constructor from the UI activity; every query, thumbnail and media stream in
	 * this class goes through it.
	 */
	private MediaStoreHelper database = null;
	/**
	 * Maps from DIDL property names, plus the internal keys id, data and mime_type, to MediaStore
	 * column names; static, and rebuilt by initPropertyMap in each constructor.
	 */
	public static HashMap basePropertyMap;
	public static HashMap imagePropertyMap;
	public static HashMap audioPropertyMap;
	public static HashMap videoPropertyMap;
	/**
	 * Filtered copy of a type map that Browse makes for the request in progress; the item builders
	 * read and trim it, so Browse and those builders share it as state.
	 */
	public static HashMap m_currentPropertyMap;
	
	public static final String serviceType =  "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String controlURL =   "MediaServer_ContentDirectory/control";
	public static final String eventSubURL =  "MediaServer_ContentDirectory/event";
	public static final String SCPDURL =      "MediaServer_ContentDirectory/scpd.xml";
	
	/**
	 * Only the three ID variables are added to stateVariables in the constructor, so only they are
	 * evented; the capability, sharing-status and progress variables are just returned by their
	 * Get actions.
	 */
	private static final StateVariable systemUpdateIdVar =
		new StateVariable( "SystemUpdateID", "Id", 0 );
	private static final StateVariable containerUpdateIdsVar =
		new StateVariable( "ContainerUpdateIDs", "Id", "" );
	private static final StateVariable transferIdsVar =
		new StateVariable( "TransferIDs", "Id", "" );
	private static final StateVariable searchCapabilitiesVar =
		new StateVariable( "SearchCapabilities", "SearchCaps",
				"upnp:class,@refID");
	/**
	 * Browse checks sort keys against its own literal copy of this list, so the two strings have
	 * to be changed together.
	 */
	private static final StateVariable sortCapabilitiesVar =
		new StateVariable( "SortCapabilities", "SortCaps",
				"dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration");
	
	private static final StateVariable sharingStatusVar =
		new StateVariable( "A_ARG_TYPE_SharingStatus", "SharingStatus", 1 );
	
	private static final StateVariable progressVar =
		new StateVariable( "A_ARG_TYPE_Progress", "Progress", "0" );

	
	/**
	 * Work queue of the streaming pool with room for one task: with both pool threads running, one
	 * more task waits here and any further execute throws RejectedExecutionException.
	 */
	private static ArrayBlockingQueue requestQueue = new ArrayBlockingQueue( 1 );
	/**
	 * Static, so each constructor replaces the pool used by all streaming requests; it is built
	 * with two core and two maximum threads, a five-second keep-alive and requestQueue.
	 */
	private static ThreadPoolExecutor threadPool = null;
	
	// For Access Control
	protected ActionRequest activeRequest = null;
	
	/**
	 * StreamingTasks registered by streamingMediaContent; the scans and adds there run inside
	 * synchronized(clientThreads) so the matchesRequest loop sees a consistent list.
	 */
	Vector clientThreads = new Vector(2);
	
	// resource paths handed out for local play to
	private final Set localPlayToUris = Collections.synchronizedSet( new HashSet() );
	
	/**
	 * Sets eventing to a 2000 ms notify interval on its own timer without LastChange, registers
	 * the evented variables, and sets MediaStoreHelper's static selections before any query can
	 * run.
	 */
	public ContentDirectory( JsBridge ns, MediaServer cl ) {
		super( ns, cl );
		
		notifyIntervalMs = 2000L;
		xmlNamespace = "urn:schemas-upnp-org:event-1-0".concat( "/CDS/" );
		timer = new Timer( "CDS Eventing Timer" );
		useLastChange = false;        

		stateVariables.add( systemUpdateIdVar );
		stateVariables.add( containerUpdateIdsVar );
		stateVariables.add( transferIdsVar );
	
		database = new MediaStoreHelper( uiInterface.getActivity() );
		
		// These static selections decide which files this server exposes: video is mp4/m4v typed
		// video/mp4 or any .3gp/.3gpp path, audio is wav, mp3 or m4a with is_music = 1, and images
		// are bmp, jpeg or png by mime type.
		MediaStoreHelper.setVideoSelection("(mime_type = 'video/mp4' and (_data like '%.mp4' or _data like '%.m4v')) or _data like '%.3gp' or _data like '%.3gpp'");
		MediaStoreHelper.setAudioSelection(" ((mime_type = 'audio/x-wav') or (mime_type = 'audio/mpeg' and _data like '%.mp3') or (mime_type = 'audio/mp4' and _data like '%.m4a')) and is_music = 1");
		MediaStoreHelper.setImageSelection("mime_type = 'image/bmp' or mime_type = 'image/x-ms-bmp' or mime_type = 'image/jpeg' or mime_type = 'image/png'");
		
		// prepare property filters
		initPropertyMap();

		// thread pool
		threadPool = new ThreadPoolExecutor( 2, 2, 5L, TimeUnit.SECONDS, requestQueue );
	}

	/**
	 * Each type map starts with the four base keys and adds its own properties at projection
	 * indices 4 and up, so the MediaStoreHelper projection arrays must keep these positions; image
	 * and audio maps end with nine keys, video with fourteen.
	 */
	public final void initPropertyMap() {
		basePropertyMap = new HashMap( 4 );
		basePropertyMap.put( "id", MediaStoreHelper.BASIC_PROJECTION[0] );
		basePropertyMap.put( "data", MediaStoreHelper.BASIC_PROJECTION[1] );
		basePropertyMap.put( "mime_type", MediaStoreHelper.BASIC_PROJECTION[2] );
		basePropertyMap.put( "dc:title", MediaStoreHelper.BASIC_PROJECTION[3] );
		imagePropertyMap = new HashMap( 8 );
		imagePropertyMap.putAll( basePropertyMap );
		imagePropertyMap.put( "dc:date", MediaStoreHelper.IMAGE_PROJECTION[4] );
		imagePropertyMap.put( "res@size", MediaStoreHelper.IMAGE_PROJECTION[5] );
		imagePropertyMap.put( "dc:creator", MediaStoreHelper.IMAGE_PROJECTION[6] );
		imagePropertyMap.put( "dc:description", MediaStoreHelper.IMAGE_PROJECTION[7] );
		imagePropertyMap.put( "upnp:albumArtURI", MediaStoreHelper.IMAGE_PROJECTION[8] );
		audioPropertyMap = new HashMap( 10 );
		audioPropertyMap.putAll( basePropertyMap );
		audioPropertyMap.put( "dc:date", MediaStoreHelper.AUDIO_PROJECTION[4] );
		audioPropertyMap.put( "res@size", MediaStoreHelper.AUDIO_PROJECTION[5] );
		audioPropertyMap.put( "res@duration", MediaStoreHelper.AUDIO_PROJECTION[6] );
		audioPropertyMap.put( "upnp:album", MediaStoreHelper.AUDIO_PROJECTION[7] );
		audioPropertyMap.put( "upnp:artist", MediaStoreHelper.AUDIO_PROJECTION[8] );
		videoPropertyMap = new HashMap( 13 );
		videoPropertyMap.putAll( basePropertyMap );
		videoPropertyMap.put( "dc:date", MediaStoreHelper.VIDEO_PROJECTION[4] );
		videoPropertyMap.put( "res@size", MediaStoreHelper.VIDEO_PROJECTION[5] );
		videoPropertyMap.put( "res@duration", MediaStoreHelper.VIDEO_PROJECTION[6] );
		videoPropertyMap.put( "upnp:album", MediaStoreHelper.VIDEO_PROJECTION[7] );
		videoPropertyMap.put( "upnp:artist", MediaStoreHelper.VIDEO_PROJECTION[8] );
		videoPropertyMap.put( "dc:creator", MediaStoreHelper.VIDEO_PROJECTION[9] );
		videoPropertyMap.put( "dc:description", MediaStoreHelper.VIDEO_PROJECTION[10] );
		videoPropertyMap.put( "dc:language", MediaStoreHelper.VIDEO_PROJECTION[11] );
		videoPropertyMap.put( "res@resolution", MediaStoreHelper.VIDEO_PROJECTION[12] );
		videoPropertyMap.put( "upnp:albumArtURI", MediaStoreHelper.VIDEO_PROJECTION[13] );
	}
	
	/**
	 * Works in four steps: validate the arguments, reject unsupported sort keys, build the
	 * DIDL-Lite tree, and return it with NumberReturned, TotalMatches and UpdateID; an error
	 * returns early with only status, and sometimes statusMsg, set.
	 */
	public final ActionResponse Browse( ArgumentList args ) {
		ActionResponse resp = new ActionResponse();
		
		// 1. check request
		if ( args.size() != 6 ) {
			// Exactly six input arguments are required; any other count returns 402 with no
			// message.
			resp.status = 402;
			return resp;
		}
		
		// objectID
		String arg = args.findArgument( "ObjectID" ).getValueNode().value;
		// An ObjectID passes only if it names the root, or a container or item of a shared type,
		// e.g. "M7" passes only while shareAudio is on; anything else gets 701.
		if ( !( ( arg.equals(ContentDirectory.ID_ROOT) )                        // Root
			|| ( arg.equals(ContentDirectory.ID_PICTURE)  && controller.shareImage ) // Image Root
			|| ( arg.equals(ContentDirectory.ID_MUSIC)  && controller.shareAudio ) // Audio Root
			|| ( arg.equals(ContentDirectory.ID_VIDEO)  && controller.shareVideo ) // Video Root
			|| ( arg.startsWith(ContentDirectory.ID_PREFIX_PICTURE) && controller.shareImage) // Image item
			|| ( arg.startsWith(ContentDirectory.ID_PREFIX_MUSIC) && controller.shareAudio) // Audio item
			|| ( arg.startsWith(ContentDirectory.ID_PREFIX_VIDEO) && controller.shareVideo) // Video item
		) ) {
		    resp.status = 701;
		    resp.statusMsg = UPnPError.getDescription( resp.status );
			return resp;
		}
		String objectID = arg;
		
		// browseFlag
		arg = args.findArgument( "BrowseFlag" ).getValueNode().value;

		if ( !( ( arg.equals( "BrowseMetadata" ) )
			|| ( arg.equals( "BrowseDirectChildren" ) ) ) )
		{
			resp.status = 402;
			resp.statusMsg = "BrowseFlag is invalid.";
			return resp;
		}
		// Any other flag value was rejected above, so false here means BrowseDirectChildren.
		final boolean browseMetadata = arg.equals( "BrowseMetadata" );
		
		// filter
		arg = args.findArgument( "Filter" ).getValueNode().value;
		// The filter is used as given: "*" or a comma list of property names, read by
		// filterProperties and by the childCount tests.
		final String filter = arg;
		
		// startingIndex
		arg = Integer.toString( args.findArgument( "StartingIndex" ).getIntValue() );
		// Paging values come from getIntValue; a requestedCount of 0 later means all remaining
		// rows.
		final int startingIndex = Integer.parseInt( arg );

		// requestedCount
		arg = Integer.toString( args.findArgument( "RequestedCount" ).getIntValue() );
		final int requestedCount = Integer.parseInt( arg );
		
		// sortCriteria
		arg = args.findArgument( "SortCriteria" ).getValueNode().value;
		final String sortCriteria = arg;

		// 2. check errors
		// sortCriteria
		if ( sortCriteria != null && sortCriteria.length() != 0 ) {
			// Each comma-separated sort key, trimmed and without one leading '+' or '-', must
			// equal an entry of this list; e.g. "-dc:date, upnp:genre" fails on upnp:genre and the
			// whole request gets 709.
			final String sortCapabilities = "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration";
			boolean unsupported = false;
	
			for ( String str : sortCriteria.split( "," ) ) {
				str = str.trim();
				
				// an optional leading '+' or '-' gives the sort direction
				if ( str.startsWith( "+" ) || str.startsWith( "-" ) ) {
					str = str.substring( 1, str.length() );
				}
				
				// now this should be available in the SortCapabilities list
				// search for this token.
				final StringTokenizer st = new StringTokenizer( sortCapabilities, "," );
				boolean found = false;

				for ( ; st.hasMoreTokens(); ) {
					final String keyToken = st.nextToken();
		    		if ( str.equals( keyToken ) ) {
						found = true;
						break;
					}
				}
				
				if ( found == false ) {
					unsupported = true;
					break;
				}
			}
			if ( unsupported ) {
				resp.status = 709;
			    resp.statusMsg = UPnPError.getDescription( resp.status );
				return resp;
			}
		}
		
		// 3. make DIDL-Lite
		XmlElement didl = new XmlElement( "DIDL-Lite" );
		// The root declares the default DIDL namespace plus the dc and upnp prefixes that the
		// child elements use.
		didl.setNamespaceAttribute( "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" );
		didl.addNamespace( "dc", "http://purl.org/dc/elements/1.1/" );
		didl.addNamespace( "upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/" );
		int numberReturned = 0;
		int totalMatches = 0;
		
		// BrowseMetadata describes only the object named by objectID, so both counts end as 1.
		if ( browseMetadata ) {
			// objectID can be root, image, audio, video, or item
			String type = "";
			
			if ( objectID.equals(ContentDirectory.ID_ROOT)
					|| objectID.equals(ContentDirectory.ID_PICTURE)
					|| objectID.equals(ContentDirectory.ID_MUSIC)
					|| objectID.equals(ContentDirectory.ID_VIDEO) ) {
				type = "Container";
			} else if ( objectID.startsWith( ContentDirectory.ID_PREFIX_PICTURE )
					|| objectID.startsWith( ContentDirectory.ID_PREFIX_MUSIC )
					|| objectID.startsWith( ContentDirectory.ID_PREFIX_VIDEO ) ) {
				type = "Item";
			}
			
			if ( type.equals( "Container" ) ) {
				XmlElement container = null;
				
				if ( objectID.equals(ContentDirectory.ID_ROOT) ) { // Root
					container = new XmlElement( "container" );
					container.setAttribute( "id", ContentDirectory.ID_ROOT );		// attribute ID
					container.setAttribute( "parentID", "-1" );				// attribute parentID

					// childCount is written only when the filter asks for it or for everything,
					// and counts the shared types, e.g. sharing video and audio gives "2".
					if ( ( filter.indexOf( "*" ) >= 0 ) || 
							( filter.indexOf( "childCount" ) >= 0 ) )
					{
						int count = 0;

						if (controller.shareVideo) {
						    count++;
						}
						if (controller.shareAudio) {
							count++;
						}
						if (controller.shareImage) {
							count++;
						}
						container.setAttribute( "childCount", String.valueOf(count) );					// optional attribute childCount
					}

					container.setAttribute( "restricted", "1" );					// attribute restricted
					
					// title
					XmlElement elementTitle = new XmlElement( "dc", "title" );
					elementTitle.setText( "Root" );
					container.addChild( elementTitle );
					
					// class
					XmlElement elementClass = new XmlElement( "upnp", "class" );
					elementClass.setText( "object.container" );
					container.addChild( elementClass );
				}  else if ( objectID.equals(ContentDirectory.ID_PICTURE) ) { // Image Root
					container = buildPicturesContainer( filter );
				} else if ( objectID.equals(ContentDirectory.ID_MUSIC) ) { // Audio Root
					container = buildMusicContainer( filter );
				} else if ( objectID.equals(ContentDirectory.ID_VIDEO) ) { // Video Root
					container = buildVideoContainer( filter );
				}
				// A null container ends the request with 701 instead of sending an empty DIDL
				// document.
				if ( container == null ) {
					resp.status = 701;
				    resp.statusMsg = UPnPError.getDescription( resp.status );
					return resp;
				}
				
				didl.addChild( container );
			} else if ( type.equals( "Item") ) {
				String folderName = "";
				
				if ( objectID.startsWith( ContentDirectory.ID_PREFIX_PICTURE ) ) { // Image Item
					folderName = FOLDERNAME_IMAGE;
				} else if ( objectID.startsWith( ContentDirectory.ID_PREFIX_MUSIC ) ) { // Audio Item
					folderName = FOLDERNAME_AUDIO;
				} else if ( objectID.startsWith( ContentDirectory.ID_PREFIX_VIDEO ) ) { // Video Item
					folderName = FOLDERNAME_VIDEO;
				}
				
				if ( objectID.startsWith( ContentDirectory.ID_PREFIX_PICTURE )
						|| objectID.startsWith( ContentDirectory.ID_PREFIX_MUSIC )
						|| objectID.startsWith( ContentDirectory.ID_PREFIX_VIDEO ) ) {
					// The prefix letter is dropped to get the MediaStore row id, e.g. "P17"
					// becomes "17"; the item builders put it back.
					objectID = objectID.substring(1);
				}
				
				Cursor c = null;
				
				if ( folderName.equals( FOLDERNAME_IMAGE ) ) {
					// The query projects only the filtered columns; the base keys are always among
					// them, which the item builders rely on.
					m_currentPropertyMap = filterProperties( imagePropertyMap, filter );
					c = database.queryImageById( objectID, valuesToArray( m_currentPropertyMap ) );
				} else if ( folderName.equals( FOLDERNAME_AUDIO ) ) {
					m_currentPropertyMap = filterProperties( audioPropertyMap, filter );
					c = database.queryAudioById( objectID, valuesToArray( m_currentPropertyMap ) );
				} else if ( folderName.equals( FOLDERNAME_VIDEO ) ) {
					m_currentPropertyMap = filterProperties( videoPropertyMap, filter );
					c = database.queryVideoById( objectID, valuesToArray( m_currentPropertyMap ) );
				}
				
				// A missing or empty cursor means no such row, so the request fails with 701 after
				// any cursor is closed.
				if ( c == null || c.getCount() == 0 ) {
					if ( c != null ) {
						c.close();
					}
					resp.status = 701;
				    resp.statusMsg = UPnPError.getDescription( resp.status );
					return resp;
				}
				
				XmlElement item = null;
				
				if ( folderName.equals( FOLDERNAME_IMAGE ) ) {
					// Metadata for one item reads row 0 of the one-row cursor.
					item = buildImageItem( objectID, c, 0 );
				} else if ( folderName.equals( FOLDERNAME_AUDIO ) ) {
					item = buildAudioItem( objectID, c, 0 );
				} else if ( folderName.equals( FOLDERNAME_VIDEO ) ) {
					item = buildVideoItem( objectID, c, 0 );
				}
				
				// release MediaStore Cursor
				c.close();
				
				didl.addChild( item );
			}
			
			numberReturned = 1;
			totalMatches = 1;
		} else { // BrowseDirectChildren
			String type = "";
			
			// Only the root and container IDs reach a known type here; item IDs begin with a
			// prefix letter, so browsing the children of e.g. "P5" returns an empty result with
			// both counts 0.
			if ( objectID.startsWith( ContentDirectory.ID_ROOT ) ) { // Root
				type = "Root";
			} else if ( objectID.startsWith( ContentDirectory.ID_PICTURE ) ) { // Image
				type = "Image";
			} else if ( objectID.startsWith( ContentDirectory.ID_MUSIC ) ) { // Audio
				type = "Audio";
			} else if ( objectID.startsWith( ContentDirectory.ID_VIDEO ) ) { // Video
				type = "Video";
			}
			
			if ( type.equals( "" ) ) {
				// unknown object: nothing returned
			} else if ( type.equals( "Root" ) ) {
				// Root children come in a fixed order, Video, Music, Pictures, and only shared
				// types appear, so both counts equal the number of shared types.
				if (controller.shareVideo) {
				    didl.addChild( buildVideoContainer( filter ) );
				    numberReturned++;
				    totalMatches++;
				}
				if (controller.shareAudio) {
					didl.addChild( buildMusicContainer( filter ) );
					numberReturned++;
					totalMatches++;
				}
				if (controller.shareImage) {
					didl.addChild( buildPicturesContainer( filter ) );
					numberReturned++;
					totalMatches++;
				}
			} else {
				Cursor c = null;
				int request_end = 0;
				
				if ( type.equals( "Image" ) ) {
					// Sort keys are translated through the filtered map, so a valid sort key whose
					// property the filter left out is dropped rather than applied.
					m_currentPropertyMap = filterProperties( imagePropertyMap, filter );
					String criteria = buildSortCriteria( sortCriteria, m_currentPropertyMap );
					c = database.queryImages( valuesToArray( m_currentPropertyMap ), criteria );
				} else if ( type.equals( "Audio" ) ) {
					m_currentPropertyMap = filterProperties( audioPropertyMap, filter );
					String criteria = buildSortCriteria( sortCriteria, m_currentPropertyMap );
					c = database.queryAudio( valuesToArray( m_currentPropertyMap ), criteria );
				} else if ( type.equals( "Video" ) ) {
					m_currentPropertyMap = filterProperties( videoPropertyMap, filter );
					String criteria = buildSortCriteria( sortCriteria, m_currentPropertyMap );
					c = database.queryVideos( valuesToArray( m_currentPropertyMap ), criteria );
				}
				
				if (c != null) {
					// take the requested count into consideration (0 means all)
					request_end = startingIndex + ( ( requestedCount != 0 ) ? requestedCount : c.getCount() );
					
					// With startingIndex 10, requestedCount 0 and 25 rows, request_end is 10 + 25
					// = 35, clamped to 25, so rows 10 to 24 are returned; a startingIndex at or
					// past the end returns no items.
					if ( request_end > c.getCount() ) { // request.count might be too large, so reset it to the end.
						request_end = c.getCount();
					}
					
					if ( type.equals( "Image" ) ) {
						for (int i = startingIndex; i < request_end; i++) {
							// The id column name comes from basePropertyMap because the item
							// builders remove "id" from m_currentPropertyMap once the first item
							// is built.
							String id = database.getColumnString( c, i, (String)basePropertyMap.get( "id" ) );
							didl.addChild( buildImageItem( id, c, i ) );
						}
					} else if ( type.equals( "Audio" ) ) {
						for (int i = startingIndex; i < request_end; i++) {
							String id = database.getColumnString( c, i, (String)basePropertyMap.get( "id" ) );
							didl.addChild( buildAudioItem( id, c, i ) );
						}
					} else if ( type.equals( "Video" ) ) {
						for (int i = startingIndex; i < request_end; i++) {
							String id = database.getColumnString( c, i, (String)basePropertyMap.get( "id" ) );
							didl.addChild( buildVideoItem( id, c, i ) );
						}
					}

					// NumberReturned counts the DIDL children actually added and TotalMatches
					// every row the query found, e.g. 15 and 25 in the paging example above.
					numberReturned = didl.getChildCount(); // count the number of items
					// in the didl (only the returned ones).
					totalMatches = c.getCount(); // all elements
					// of the container, and not only the returned elements...

					// release MediaStore Cursor
					c.close();
				}
			}
		}
		
		// 4. send result		
		StringBuilder xmlDidl = new StringBuilder( didl.toString() );
		// The whole DIDL document is XML-escaped so it can travel as the text value of the SOAP
		// Result argument.
		xmlDidl = XmlUtil.escape( xmlDidl );
		
		resp.outArgs.addArgument( "Result", xmlDidl.toString() );
		resp.outArgs.addArgument( "NumberReturned", String.valueOf( (long)numberReturned ) );
		resp.outArgs.addArgument( "TotalMatches", String.valueOf( (long)totalMatches ) );
		// UpdateID is reported as "1" whatever the value of systemUpdateIdVar.
		resp.outArgs.addArgument( "UpdateID", "1" );
		
		return resp;
	}
	
	/**
	 * The capability and status getters ignore their input and return the current argument objects
	 * of the state variables.
	 */
	public final ActionResponse GetSearchCapabilities( ArgumentList args ) {
		ActionResponse resp = new ActionResponse();
		resp.outArgs.add( searchCapabilitiesVar.argument );
		return resp;
	}
	
	public final ActionResponse GetSortCapabilities( ArgumentList args ) {
		ActionResponse resp = new ActionResponse();
		resp.outArgs.add( sortCapabilitiesVar.argument );
		return resp;
	}
	
	public final ActionResponse GetSystemUpdateID( ArgumentList args ) {
		ActionResponse resp = new ActionResponse();
		resp.outArgs.add( systemUpdateIdVar.argument );
		return resp;
	}
	
	public final ActionResponse GetSharingStatus( ArgumentList inArgs ){
	    ActionResponse resp = new ActionResponse();
        resp.outArgs.add( sharingStatusVar.argument );
        resp.outArgs.add( progressVar.argument );
        return resp;
	}

	/**
	 * Only Browse goes through access control: the device is identified by MAC, and an unknown MAC
	 * holds the request for the user to decide; other actions, and Browse from an allowed MAC, go
	 * to UPnPService.executeAction.
	 */
	@Override
	public final void executeAction( final ActionRequest req ) {
		if (req.getActionName().equals("Browse")) {
			String mac = "";
			// The MAC comes from a non-blank MacAddress header, or else from MediaServer.lookupMac
			// on the remote address, and a looked-up value is written back into the header.
			if (req != null && req.hasHeader("MacAddress")) {
				mac = req.getHeader("MacAddress");
				if (mac.trim().length() > 0) {
					// MacAddress given in the request
				} else {
					String remoteAddress = req.getRemoteAddress();
					if (remoteAddress.length() > 0) {
						mac = MediaServer.lookupMac(remoteAddress);
						// If there's a value for Mac, update the request body
						if (mac.length() > 0) {
							req.setHeader("MacAddress", mac);
						}
					}
				}
			} else {
				mac = req.getRemoteAddress();
				if (mac.length() > 0) {
					mac = MediaServer.lookupMac(mac);
					// If there's a value for Mac, update the request body
					if (mac.length() > 0) {
						req.setHeader("MacAddress", mac);
					}
				}
			}
			// Without a MAC there is no device to ask about, so the request gets 501 at once.
			if (mac.length() == 0) {
				// No MAC address available, reject the request
				this.sendError(req, 501, "");
				return;
			} else {
				// For a MAC that is not yet allowed, the request is held only if none is already
				// waiting; a second such request gets 501 straight away.
				if (!MediaServer.isAllowed(mac)) {
					// Deny request if there's another request waiting for user input
					if (this.activeRequest != null) {
						this.sendError(req, 501, "");
						return;
					}
					// Enter Access Control Procedure
					this.activeRequest = req;
					// The MAC stored on the request is the one AccessRequestThread later passes to
					// MediaServer.allow.
					this.activeRequest.macAddress = mac;
					try {
						// Extend Time Out
						activeRequest.connection.socket.setSoTimeout(80000);
						// The socket timeout is raised to 80000 ms and keep-alive turned on so the
						// client's connection stays usable while the user decides; invokeAccessReq
						// treats a closed socket as a timeout.
						setSocketKeepAlive(activeRequest, true);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					ArgumentList nts = new ArgumentList();
					nts.addArgument("FriendlyName", getFriendlyName(this.activeRequest));
					nts.addArgument("MacAddress", mac);
					// DeviceName carries the remote socket address only when the client sent no
					// FriendlyName header; otherwise it is empty and FriendlyName names the
					// device.
					if (getFriendlyName(this.activeRequest).equals("")) {
						nts.addArgument("DeviceName", this.activeRequest.connection.socket.getRemoteSocketAddress().toString());
					} else {
						nts.addArgument("DeviceName", "");
					}
					UPnPService.dispatchCallback("AccessNotification", nts);
					// No reply is sent here; the held request is answered later by an
					// AccessRequestThread started from invokeAccessReq.
					return;
				}
			}
		}
		super.executeAction(req);
	}
	
	/**
	 * Returns the FriendlyName header, or an empty string when the request has no such header.
	 */
	static String getFriendlyName(ActionRequest req) {
		if (req.hasHeader("FriendlyName")) {
			return req.getHeader("FriendlyName");
		}
		return "";
	}
	
	/**
	 * Returns true only when the request, its connection and its socket are all present and
	 * setKeepAlive succeeds; a null request or any exception gives false, the exception after a
	 * printed stack trace.
	 */
	protected static boolean setSocketKeepAlive(HttpRequest conn, boolean keepAlive) {
		boolean result = false;
		if (conn != null) {
			try {
				if (conn.connection != null) {
					Socket c = conn.connection.socket;
					if (c != null) {
						c.setKeepAlive(keepAlive);
						result = true;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Takes the user's decision for the held request and does nothing when none is held. A closed
	 * socket is reported as "Fail: Socket Timeout" and the hold is cleared here; otherwise the
	 * reply is built on a new AccessRequestThread so the caller does not wait for the action.
	 */
	public final void invokeAccessReq(boolean allow) {
		if (this.activeRequest != null) {
			if (this.activeRequest.connection.socket.isClosed()) {
				setSocketKeepAlive(this.activeRequest, false);
				ArgumentList n = new ArgumentList();
				n.addArgument("Status", "Fail: Socket Timeout");
				UPnPService.dispatchCallback("AllowRequest", n);
				activeRequest = null;
			} else {
				AccessRequestThread arth = new AccessRequestThread(this, allow, this);
				arth.start();
			}
		}
	}
	
	/**
	 * SystemUpdateID is evented only when the value differs, e.g. two calls with 5 queue one
	 * change.
	 */
	public final void updateSystemUpdateID( int x ) {
		if (systemUpdateIdVar.argument.getIntValue() != x) {
			systemUpdateIdVar.setValue(x);
			this.addPendingChange(systemUpdateIdVar);
			this.notifyPropertyChange();
		}
	}
	
	/**
	 * Sharing status and progress are not evented; they only change what GetSharingStatus returns.
	 */
	public final void updateSharingStatus( int status ){
	        sharingStatusVar.setValue(status);
	}
	public final void updateProgress( String progress){
	        progressVar.setValue(progress);
	}

	private static String buildResourceUrl(String type, String objectID, String fileName) {
		StringBuilder res = new StringBuilder("http://");
		res.append(MediaServer.getRootURL());
		if (type.equals("Image")) {
			res.append(FOLDERNAME_IMAGE);
		} else if (type.equals("Audio")) {
			res.append(FOLDERNAME_AUDIO);
		} else if (type.equals("Video")) {
			res.append(FOLDERNAME_VIDEO);
		}
		res.append("/").append(objectID).append(".").append(fileName);
		
		return res.toString();
	}

	private static String buildThumbnailUrl(String type, String objectID) {
		StringBuilder thumb = new StringBuilder("http://");
        thumb.append(MediaServer.getRootURL());
        if (type.equals("Image")) {
        	thumb.append(FOLDERNAME_IMAGE);
		} else if (type.equals("Audio")) {
			thumb.append(FOLDERNAME_AUDIO);
		} else if (type.equals("Video")) {
			thumb.append(FOLDERNAME_VIDEO);
		}
        thumb.append("/");
        thumb.append(ContentDirectory.FOLDERNAME_THUMB);
        thumb.append("/").append(objectID).append(".").append("jpg");
        
        return thumb.toString();
	}
	
	/**
	 * Builds the Pictures container under the root; the image count is queried only when the
	 * filter asks for childCount or everything, and a null cursor counts as 0.
	 */
	private XmlElement buildPicturesContainer( String filter ) {
		XmlElement elementContainer = new XmlElement( "container" );
		elementContainer.setAttribute( "id", ContentDirectory.ID_PICTURE );	// attribute ID
		elementContainer.setAttribute( "parentID", "0" );			// attribute parentID

		if ( ( filter.indexOf( "*" ) >= 0 ) ||
			( filter.indexOf( "childCount" ) >= 0 ) ) 
		{
			// optional attribute childCount
			Cursor c = database.queryImages();
			int count = 0;
			
			if (c != null) {
				count = c.getCount();
				c.close();
			}
			elementContainer.setAttribute( "childCount", Integer.toString( count ) );
		}

		elementContainer.setAttribute( "restricted", "1" );						// attribute restricted

		// title
		XmlElement elementTitle = new XmlElement( "dc", "title" );
		elementTitle.setText( ContentDirectory.FOLDERNAME_IMAGE );
		elementContainer.addChild( elementTitle );
		
		// class
		XmlElement elementClass = new XmlElement( "upnp", "class" );
		elementClass.setText( "object.container" );
		elementContainer.addChild( elementClass );
		
		return elementContainer;
	}

	/**
	 * Same structure as buildPicturesContainer, for the Music container and the audio query.
	 */
	private XmlElement buildMusicContainer( String filter ) {
		XmlElement elementContainer = new XmlElement( "container" );
		elementContainer.setAttribute( "id", ContentDirectory.ID_MUSIC );	// attribute ID
		elementContainer.setAttribute( "parentID", "0" );			// attribute parentID

		if ( ( filter.indexOf( "*" ) >= 0 ) ||
			( filter.indexOf( "childCount" ) >= 0 ) )
		{
			// optional attribute childCount
			Cursor c = database.queryAudio();
			int count = 0;
			
			if (c != null) {
				count = c.getCount();
				c.close();
			}
			elementContainer.setAttribute( "childCount", Integer.toString( count ) );
		}

		elementContainer.setAttribute( "restricted", "1" );						// attribute restricted

		// title
		XmlElement elementTitle = new XmlElement( "dc", "title" );
		elementTitle.setText( ContentDirectory.FOLDERNAME_AUDIO );
		elementContainer.addChild( elementTitle );
		
		// class
		XmlElement elementClass = new XmlElement( "upnp", "class" );
		elementClass.setText( "object.container" );
		elementContainer.addChild( elementClass );
		
		return elementContainer;
	}
	
	/**
	 * Same structure as buildPicturesContainer, for the Video container and the video query.
	 */
	private XmlElement buildVideoContainer( String filter ) {
		XmlElement elementContainer = new XmlElement( "container" );
		elementContainer.setAttribute( "id", ContentDirectory.ID_VIDEO );	// attribute ID
		elementContainer.setAttribute( "parentID", "0" );			// attribute parentID

		if ( ( filter.indexOf( "*" ) >= 0 ) ||
			( filter.indexOf( "childCount" ) >= 0 ) ) 
		{
			// optional attribute childCount
			Cursor c = database.queryVideos();
			int count = 0;
			
			if (c != null) {
				count = c.getCount();
				c.close();
			}
			elementContainer.setAttribute( "childCount", Integer.toString( count ) );
		}

		elementContainer.setAttribute( "restricted", "1" );					// attribute restricted

		// title
		XmlElement elementTitle = new XmlElement( "dc", "title" );
		elementTitle.setText( ContentDirectory.FOLDERNAME_VIDEO );
		elementContainer.addChild( elementTitle );
		
		// class
		XmlElement elementClass = new XmlElement( "upnp", "class" );
		elementClass.setText( "object.container" );
		elementContainer.addChild( elementClass );
		
		return elementContainer;
	}

	/**
	 * Builds a photo item "P" + id under container "1" with a resource URL and a TN albumArtURI.
	 * The internal keys and albumArtURI are then removed from the shared m_currentPropertyMap so
	 * addProperties writes only the remaining DIDL properties; after the first item these removals
	 * change nothing.
	 */
	private XmlElement buildImageItem(String id, Cursor c, int position) {
		// item
		// use string constants instead of current calculated values for these mandatory properties.
		DidlItem item = new DidlItem( ContentDirectory.ID_PREFIX_PICTURE.concat(id), ContentDirectory.ID_PICTURE );	// attributes ID, parentID

		// class
		item.setUpnpClass( "object.item.imageItem.photo" );			// subtag class

		// res
		String detailProtoInfo = database.getProtocolInfo( c, position );
		// The data column is looked up in the full imagePropertyMap because m_currentPropertyMap
		// has lost its "data" key once the first item is built.
		String ext = MediaUtils.getExtension( database.getColumnString( c, position, (String)imagePropertyMap.get( "data" ) ) );
		
		String part = ContentDirectory.buildResourceUrl( "Image", id, ext );
		item.setResource( part );
		item.setResourceAttribute( "protocolInfo", detailProtoInfo );
		
		// upnp:albumArtURI
		String url = part.substring( 0, part.lastIndexOf( "/" ) + 1 ).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
        // The thumbnail URL replaces the file name after the last '/' with TN/id.jpg, e.g.
        // .../Pictures/17.jpg becomes .../Pictures/TN/17.jpg.
        item.addProperty("upnp:albumArtURI", url);
		
		// filter
		m_currentPropertyMap.remove( "id" );
		m_currentPropertyMap.remove( "data" );
		m_currentPropertyMap.remove( "mime_type" );
		m_currentPropertyMap.remove( "upnp:albumArtURI" );
		
		addProperties( item, m_currentPropertyMap, c, position );

		return item;
	}
	
	/**
	 * Builds a music track "M" + id under container "2"; albumArtURI is added only when
	 * MediaStoreHelper reports album art for the numeric id, so id must parse as a long. The audio
	 * map has no albumArtURI key, so only the internal keys are removed.
	 */
	private XmlElement buildAudioItem(String id, Cursor c, int position) {
		// item
		// use string constants instead of current calculated values for these mandatory properties.
		DidlItem item = new DidlItem( ContentDirectory.ID_PREFIX_MUSIC.concat(id), ContentDirectory.ID_MUSIC );	// attributes ID, parentID

		// class
		item.setUpnpClass( "object.item.audioItem.musicTrack" );		// subtag class

		// res
		String detailProtoInfo = database.getProtocolInfo( c, position );
		String ext = MediaUtils.getExtension( database.getColumnString( c, position, (String)audioPropertyMap.get( "data" ) ) );
		
		String part = ContentDirectory.buildResourceUrl( "Audio", id, ext );
		item.setResource( part );
		item.setResourceAttribute( "protocolInfo", detailProtoInfo );
		
		// upnp:albumArtURI
		if (database.hasAudioAlbumArt(Long.parseLong(id))) {
			String url = part.substring( 0, part.lastIndexOf( "/" ) + 1 ).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
			item.addProperty("upnp:albumArtURI", url);
		}
		
		// filter
		m_currentPropertyMap.remove( "id" );
		m_currentPropertyMap.remove( "data" );
		m_currentPropertyMap.remove( "mime_type" );
		
		addProperties( item, m_currentPropertyMap, c, position );
        
		return item;
	}
	
	/**
	 * Builds a video item "V" + id under container "3"; it always adds a TN thumbnail URL and
	 * trims the map as buildImageItem does.
	 */
	private XmlElement buildVideoItem(String id, Cursor c, int position) {
		// item
		// use string constants instead of current calculated values for these mandatory properties
		DidlItem item = new DidlItem( ContentDirectory.ID_PREFIX_VIDEO.concat(id), ContentDirectory.ID_VIDEO );	// attributes ID, parentID
			
		// class
		item.setUpnpClass( "object.item.videoItem" );				// subtag class

		// res
		String detailProtoInfo = database.getProtocolInfo( c, position );
		String ext = MediaUtils.getExtension( database.getColumnString( c, position, (String)videoPropertyMap.get( "data" ) ) );
		
		String part = ContentDirectory.buildResourceUrl( "Video", id, ext );
		item.setResource( part );
		item.setResourceAttribute( "protocolInfo", detailProtoInfo );
		
		// upnp:albumArtURI
		String url = part.substring( 0, part.lastIndexOf( "/" ) + 1 ).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
        item.addProperty("upnp:albumArtURI", url);
		
		// filter
		m_currentPropertyMap.remove( "id" );
		m_currentPropertyMap.remove( "data" );
		m_currentPropertyMap.remove( "mime_type" );
		m_currentPropertyMap.remove( "upnp:albumArtURI" );
		
		addProperties( item, m_currentPropertyMap, c, position );
		
		return item;
	}
	
	/**
	 * Writes one property per remaining key, read from that key's column at the given row:
	 * durations are divided by 1000 before formatDuration and dates multiplied by 1000 before
	 * formatDate, e.g. a stored duration "185000" is formatted from 185. Null column values go to
	 * addProperty unconverted, and the order is HashMap key order.
	 */
	private void addProperties(DidlItem item, HashMap map, Cursor c, int position) {
		String[] keys = new String[map.size()];
		keys = (String[])map.keySet().toArray(keys);

		for (int i = 0; i < keys.length; i++) {
			String value = database.getColumnString(c, position, (String)map.get(keys[i]));
			
			if ( value != null && keys[i].equals( "res@duration" ) ) {
				value = MediaUtils.formatDuration( Integer.parseInt( value ) / 1000 );
			} else if ( value != null && keys[i].equals( "dc:date" ) ) {
				value = MediaUtils.formatDate( Long.valueOf( Long.parseLong( value ) * 1000L ) );
			}
			
			item.addProperty(keys[i], value);
		}
	}
	
	/**
	 * Returns a new map: the whole type map for a filter of exactly "*", otherwise the four base
	 * keys plus each listed key that the type map knows. E.g. "dc:title, upnp:album" on
	 * imagePropertyMap keeps just the base keys, since dc:title is already one and images have no
	 * upnp:album. Both cases include the base keys, so the id, data and mime_type columns are
	 * always projected.
	 */
	private static HashMap filterProperties(HashMap map, String filter) {
		HashMap tempMap = new HashMap();
		
		if ( filter.equals( "*" ) ) { // request ALL properties available
			tempMap.putAll( map );
		} else {
			String[] temp = filter.split( "," );
			tempMap.putAll( basePropertyMap );
				
			for ( int i = 0; i < temp.length; i++ ) {
				String key = temp[i].trim();
				if ( tempMap.containsKey( key ) ) {
					continue;
				}
				String value = (String)map.get( key );
				if ( value != null ) {
					tempMap.put( key, value );
				}
			}
		}
		
		return tempMap;
	}
	
	/**
	 * Column names in the map's value order, used as the query projection.
	 */
	private static String[] valuesToArray(HashMap map) {
		String[] array = new String[map.size()];
		array = (String[])map.values().toArray( array );
		
		return array;
	}
	
	/**
	 * Translates DIDL sort keys into a comma-separated column list for the MediaStore query: '-'
	 * adds DESC, '+' is dropped, and keys missing from map are skipped. E.g. "-dc:date,+dc:title"
	 * becomes the date column + " DESC," + the title column; the result is null when no key maps.
	 */
	private static String buildSortCriteria(String sortCriteria, HashMap map) {
		String criteria = null;
		
		if ( sortCriteria != null && sortCriteria.length() != 0 ) {
			String[] temp = sortCriteria.split( "," );
			StringBuilder buffer = new StringBuilder();
			
			for ( int i = 0; i < temp.length; i++ ) {
				String key = temp[i].trim();
				
				// a leading '-' sorts descending, a leading '+' is dropped
				String order = "";
				if ( key.startsWith( "+" ) ) {
					key = key.substring(1);
				} else if ( key.startsWith( "-" ) ) {
					key = key.substring(1);
					order = "DESC";
				}
				
				if ( map.containsKey( key ) ) {
					buffer.append( (String)map.get( key ) );
					if ( order.length() > 0 ) {
						buffer.append( " " ).append( order );
					}
					buffer.append( "," );
				}
			}
			
			if ( buffer.length() != 0 ) {
				// Drops the comma written after the last key.
				criteria = buffer.substring( 0, buffer.length() - 1 );
			}
		}
		
		return criteria;
	}
	
	public final String getLocalPlayToUri(String type, String objectID) {
		StringBuilder uri = new StringBuilder();
		Cursor c = null;
		
		if (type.equals("Image")) {
			c = database.queryImageById(objectID, null);
		} else if (type.equals("Audio")) {
			c = database.queryAudioById(objectID, null);
		} else if (type.equals("Video")) {
			c = database.queryVideoById(objectID, null);
		}
		if (c != null) {
			String ext = MediaUtils.getExtension( database.getColumnString( c, 0, (String)basePropertyMap.get( "data" ) ) );
			String res = buildResourceUrl( type, objectID, ext );
			localPlayToUris.add( res.substring( ( "http://" + MediaServer.getRootURL() ).length() ) );
			uri.append( res ).append( "?lpt=1" );	// lpt = localPlayTo
			
			c.close();
		}
		return uri.toString();
	}
	
	/**
	 * Returns the TN thumbnail URL for an audio row that has album art, or for any image row the
	 * query finds; video, other types and misses give an empty string, and audio IDs must parse as
	 * a long.
	 */
	public final String getLocalAlbumArtUri(String type, String objectID) {
		StringBuilder uri = new StringBuilder();
		Cursor c = null;
		boolean hasArt = false;
		
		if (type.equals("Audio")) {
			c = database.queryAudioById(objectID, null);		// check cursor first
			hasArt = database.hasAudioAlbumArt(Long.parseLong(objectID));
			if ((c != null) && (hasArt)) {
				c.close();
				Logger.debug("ContentDirectory", "[getLocalAlbumArtUri] audio albumArt = " + buildThumbnailUrl(type, objectID));
				return buildThumbnailUrl(type, objectID);
			}
			if (c != null) {
				c.close();
			}
		} else if (type.equals("Image")) {
			c = database.queryImageById(objectID, null);
			if (c != null) {
				c.close();
				Logger.debug("ContentDirectory", "[getLocalAlbumArtUri] image albumArt = " + buildThumbnailUrl(type, objectID));
				return buildThumbnailUrl(type, objectID);
			}
		} else if (type.equals("Video")) {
			
		}
		return uri.toString();
	}
	
	/**
	 * True when the first path segment is one of the three folder names, e.g. "Music/5.mp3"; a
	 * leading '/' makes the first segment empty and gives false.
	 */
	public final boolean isContentDirectoryURI(String uri) {
		String[] token = uri.split("/");
		
		if (token == null || token.length <= 0) {
			return false;
		}
		return token[0].equals(FOLDERNAME_IMAGE) || token[0].equals(FOLDERNAME_AUDIO) || token[0].equals(FOLDERNAME_VIDEO);
	}

	/**
	 * Serves one HTTP request for a media file or thumbnail: parses the relative URI, checks
	 * sharing or local play-to, checks the DLNA headers, then posts a thumbnail directly or hands
	 * a stream to a StreamingTask. Each early exit sends a status, and those after the cursor is
	 * opened close it first.
	 */
	public final void streamingMediaContent(HttpRequest conn, String uri) {

		boolean localPlayTo = false;

		{
			// check if local play to
			// remove ?lpt=1 string if it present
			int pos = uri.indexOf("?");
			// The query string is cut off; the request counts as local play-to only if "lpt=1"
			// appears after the '?' and the bare path was recorded by getLocalPlayToUri, e.g.
			// "Video/42.mp4?lpt=1".
			if (pos != -1) {
				pos = uri.indexOf("lpt=1", pos + 1);
				if (pos != -1) {
					localPlayTo = true;
				}
				uri = uri.substring(0, uri.indexOf("?"));
				localPlayTo = localPlayTo && localPlayToUris.contains(uri);
			}
		}

		String[] token = uri.split("/");
		// Only Folder/file with two segments and Folder/TN/file with three are accepted; anything
		// else gets 400.
		if ((token == null) || ((token.length <= 1) || (token.length > 3))) {
			conn.sendStatus(400);
			return;
		}
		
		byte[] array = new byte[0];
		HashMap map = new HashMap();
		
		String type = "";
		if (token[0].equals(FOLDERNAME_IMAGE)) {
			type = "Image";
		} else if (token[0].equals(FOLDERNAME_AUDIO)) {
			type = "Audio";
		} else if (token[0].equals(FOLDERNAME_VIDEO)) {
			type = "Video";
		}
		
		// if it's NOT localPlayTo, and the type is not shared -> return 404
		boolean bRet = false;
		// Local play-to skips the share settings; otherwise the folder's share flag decides, and
		// an unknown folder leaves bRet false and gets 404.
		if (localPlayTo) {
			bRet = true;
		} else {
			if (type.equals("Image")) {			// image
				bRet = controller.shareImage;
			} else if (type.equals("Audio")) {	// audio
				bRet = controller.shareAudio;
			} else if (type.equals("Video")) {	// video
				bRet = controller.shareVideo;
			}
		}
		
		if ((!localPlayTo) && (!bRet)) {
			Logger.debug("ContentDirectory", "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
			conn.sendStatus(404);
			return;
		}
		
		boolean isThumb = false;				// check if it's thumbnail
		// The middle segment of a three-part path must be TN.
		if (token.length == 3) {
			if (!token[1].equals(FOLDERNAME_THUMB)) {
				Logger.debug("ContentDirectory", "[streamingMediaContent] wrong uri, return 400 bad request.");
				conn.sendStatus(400);
				return;
			}
			isThumb = true;
		}
		
		// Image and thumbnail requests must use the Interactive transfer mode
		boolean isFolderRequest = false;
		// A two-segment Pictures path is a full image, which the transfer-mode checks treat like a
		// thumbnail.
		if (token.length == 2 && token[0].equals(FOLDERNAME_IMAGE)) {
		    isFolderRequest = true;		
		}
		
		String filename = token[token.length - 1];
		String objectID = "";
		// The object ID is the file name before its last dot, e.g. "42.mp4" gives "42"; a name
		// without a dot gives an empty ID.
		int pos = filename.lastIndexOf(".");			// get the object ID from the file name
		if (pos != -1) {
			objectID = filename.substring(0, pos);
		}
	
		// A null cursor means the row does not exist and gets 404; the cursor also supplies the
		// mime type, path and size used later.
		Cursor c = database.getMediaCursor(type, objectID);
		if (c == null) {
			// return 404: item does not exist
			Logger.debug("ContentDirectory", "[streamingMediaContent] cannot query this item, return 404 not found.");
			conn.sendStatus(404);
			return;
		}
		
		HashMap properties = null;
		if (type.equals("Image")) {
			properties = imagePropertyMap;
		} else if (type.equals("Audio")) {
			properties = audioPropertyMap;
		} else if (type.equals("Video")) {
			properties = videoPropertyMap;
		}
		
		InputStream is = null;
		HttpResponse resp = new HttpResponse();
		resp.statusCode = 200;
		
		// Check and copy contentFeatures
		if ( conn.hasHeader( "getcontentFeatures.dlna.org" ) ) {
			// Invalid argument value
			if ( !conn.getHeader( "getcontentFeatures.dlna.org" ).equals( "1" ) ) {
				// getcontentFeatures.dlna.org must be exactly "1"; any other value gets 400.
				conn.sendStatus(400);
				c.close();
				return;
			}
			
			String contentFeatures = "";
			// The feature string is chosen by which folder name occurs past the first character of
			// the raw request URI; when none does, the request gets 400.
			if ( conn.getUri().indexOf( "Pictures" ) > 0 ) {
				contentFeatures = database.getDlnaFeatures( "Image", objectID );
			} else if ( conn.getUri().indexOf( "Video" ) > 0 ) {			
				contentFeatures = database.getDlnaFeatures( "Video", objectID );
				
				// BRAVIA special: always return 01 for OP for MPEG video on BRAVIA TV
				if( ( conn.hasHeader( "X-AV-Physical-Unit-Info" ) ) && ( conn.getHeaderField( "X-AV-Physical-Unit-Info" ).getValue().indexOf( "BRAVIA" ) >= 0 ) ){
					// When the X-AV-Physical-Unit-Info header contains a particular model name and
					// the item's mime type contains video/mpeg, a fixed feature string replaces
					// the one from the database.
					if( database.getMimeType( "Video", objectID ).indexOf( "video/mpeg" ) >= 0 ){
						contentFeatures = "DLNA.ORG_PN=MPEG_PS_NTSC;DLNA.ORG_OP=01;DLNA.ORG_CI=0";
					}
				}
			} else if ( conn.getUri().indexOf( "Music" ) > 0 ) {			
				contentFeatures = database.getDlnaFeatures( "Audio", objectID );
			} else {
				conn.sendStatus(400);
				c.close();
				return;
			}
			
			// The chosen features are returned in contentFeatures.dlna.org.
			resp.addHeader( "contentFeatures.dlna.org", contentFeatures );
		}
		
		// Check and copy transferMode
		if ( conn.hasHeader( "transferMode.dlna.org" ) ) {
			// Prepare to copy transferMode
			resp.addHeader( "transferMode.dlna.org", conn.getTransferMode() );
			
			// The client's transferMode is echoed back and then checked: Streaming gets 406 for
			// thumbnails and full images, Interactive gets 406 for other media, and Interactive
			// with realTimeInfo.dlna.org gets 400.
			String transferMode = conn.getTransferMode();
			
			if ( transferMode.equalsIgnoreCase( "Streaming" ) && ( isThumb || isFolderRequest ) ) {
				conn.sendStatus(406);
				c.close();
				return;
			}
			
			if ( transferMode.equalsIgnoreCase( "Interactive" ) && !isThumb && !isFolderRequest ) {
				conn.sendStatus(406);
				c.close();
				return;
			}
			
			// Not go further when real time playback
			if ( transferMode.equalsIgnoreCase( "Interactive" ) && conn.hasHeader( "realTimeInfo.dlna.org" ) ) {
				conn.sendStatus(400);
				c.close();
				return;
			}
		}
		
		// thumbnail
		if ( isThumb && type.equals( "Audio" ) ) {
			is = database.getAudioAlbumArt(objectID);
			// Audio thumbnails are served from the album art stream; no stream means 404.
			if (is == null) {
				// return 404: item does not exist
				Logger.debug("ContentDirectory", "[streamingMediaContent] cannot get audio thumbnail, return 404 not found.");
				conn.sendStatus(404);
				c.close();
				return;
			}
			
			resp.setContentType("image/jpeg");
			// The content length is what available() reports, or 0 if it throws.
			int available = 0;
			try {
			    available = is.available();
			} catch (IOException ex) {}
			resp.setContentLength(available);
			resp.contentStream = is;
			
			try {
				Logger.debug("ContentDirectory", "[streamingMediaContent] Current request: " + conn.getUri() + ", ip: " + conn.getRemoteAddress() + ":" + conn.getRemotePort());
				
				// A request that matches a registered StreamingTask gets its own new Thread
				// outside the pool, so a returning client is served even when both pool threads
				// are busy.
				synchronized (clientThreads) {
					for (int i = 0; i < clientThreads.size(); i++) {
						StreamingTask task = (StreamingTask)clientThreads.get(i);
						if (task.matchesRequest(conn)) {
							Logger.debug("ContentDirectory", "[streamingMediaContent] Incoming request is from existing client.");
							// Turn on HTTP keep-alive feature
							ContentDirectory.setSocketKeepAlive(conn, true);
							
							task = new StreamingTask(this, conn, resp);
							clientThreads.add(task);
							Thread t = new Thread(task);
							t.start();
							
							c.close();
							return;
						}
					}
				}
				
				// With both pool threads busy the request gets 500 rather than being queued; an
				// execute that is rejected anyway is also answered with 500 in the catch below.
				if (threadPool.getActiveCount() >= 2) {
					Logger.debug("ContentDirectory", "[streamingMediaContent][Audio] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
					conn.sendInternalServerError("Active count of thread pool is greater than max pool size!");
					c.close();
					return;
				}
				
				// A connection closed in the meantime is dropped without a reply.
				if (!conn.connection.isOpen()) {
					c.close();
					return;
				}
				
				// Turn on HTTP keep-alive feature
				ContentDirectory.setSocketKeepAlive(conn, true);

				// The task is registered in clientThreads before submission, so later requests
				// from the same client can match it.
				StreamingTask task = new StreamingTask(this, conn, resp);
				synchronized (clientThreads) {
					clientThreads.add(task);
				}
				threadPool.execute(task);
			} catch (RejectedExecutionException ex) {
				Logger.debug("ContentDirectory", "[streamingMediaContent] Thread pool and waiting queue are full. (" + conn.getUri() + ")");
				conn.sendInternalServerError("Thread pool and waiting queue are full.");
			}
		} else if (isThumb) {
			// Image and video thumbnails are loaded only for names longer than four characters
			// that end in .jpg; otherwise the array stays empty and the request gets 404.
			if ((filename.length() > 4) && filename.endsWith(".jpg")) {
				array = database.loadThumbnail(type, objectID);
			}
			
			if (array.length == 0) {
				// return 404: item does not exist
				Logger.debug("ContentDirectory", "[streamingMediaContent] cannot get image thumbnail (size = 0), return 404 not found.");
				conn.sendStatus(404);
				c.close();
				return;
			}
			
			resp.setContentType("image/jpeg");
			// Thumbnails are posted on the calling thread, not through the pool.
			resp.setContent(array, true);
			resp.setContentLength(array.length);
			if (!conn.post(resp)) {
				Logger.debug("ContentDirectory", "[streamingMediaContent] Send thumbnail error!");
			}
		} else {
			// For full media the content type is the row's mime type.
			String mimeType = database.getColumnString(c, 0, (String)properties.get("mime_type"));
			resp.setContentType(mimeType);

			boolean valid = false;
			// The requested extension must end the stored data path, e.g. "42.mp4" for a file
			// ending in .mp4 passes and "42.avi" gets 404; a name without an extension also gets
			// 404.
			String extname = MediaUtils.getExtension(filename);
			if (!extname.equals("")) {
				String data = database.getColumnString(c, 0, (String)basePropertyMap.get("data"));
				if ((data != null) && data.endsWith(extname)) {
					valid = true;
				}
			}
			if (valid) {
				is = database.openMediaStream(type, objectID);
			}
			if (is == null) {
				// return 404: item does not exist
				Logger.debug("ContentDirectory", "[streamingMediaContent] cannot get this item, return 404 not found.");
				conn.sendStatus(404);
				c.close();
				return;
			}
			
			// Content-Length is the res@size column parsed as a long.
			String size = database.getColumnString(c, 0, (String)properties.get("res@size"));
			resp.setContentLength(Long.parseLong(size));
			resp.contentStream = is;
			
			try {
				Logger.debug("ContentDirectory", "[streamingMediaContent] Current request: " + conn.getUri() + ", ip: " + conn.getRemoteAddress() + ":" + conn.getRemotePort());
				
				// Same dispatch as for audio thumbnails: a matching client gets a dedicated
				// thread, any other request goes to the two-thread pool.
				synchronized (clientThreads) {
					for (int i = 0; i < clientThreads.size(); i++) {
						StreamingTask task = (StreamingTask)clientThreads.get(i);
						if (task.matchesRequest(conn)) {
							Logger.debug("ContentDirectory", "[streamingMediaContent] Incoming request is from existing client.");
							// Turn on HTTP keep-alive feature
							ContentDirectory.setSocketKeepAlive(conn, true);
							
							task = new StreamingTask(this, conn, resp);
							clientThreads.add(task);
							Thread t = new Thread(task);
							t.start();
							
							c.close();
							return;
						}
					}
				}
				
				if (threadPool.getActiveCount() >= 2) {
					Logger.debug("ContentDirectory", "[streamingMediaContent] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
					conn.sendInternalServerError("Active count of thread pool is greater than max pool size!");
					c.close();
					return;
				}
				
				if (!conn.connection.isOpen()) {
					c.close();
					return;
				}

				// Turn on HTTP keep-alive feature
				ContentDirectory.setSocketKeepAlive(conn, true);
				
				StreamingTask task = new StreamingTask(this, conn, resp);
				synchronized (clientThreads) {
					clientThreads.add(task);
				}
				threadPool.execute(task);
			} catch (RejectedExecutionException ex) {
				Logger.debug("ContentDirectory", "[streamingMediaContent] Thread pool and waiting queue are full. (" + conn.getUri() + ")");
				conn.sendInternalServerError("Thread pool and waiting queue are full.");
			}
		}
		
		// Reached after a task was submitted, a thumbnail posted or a rejected execute answered;
		// the cursor was only needed for lookups and is closed here.
		c.close();
	}
}
