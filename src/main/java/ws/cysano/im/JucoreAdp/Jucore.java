/*
 * Jucore is a lazily created singleton that owns one JNI adapter API object, one of each service
 * object, a set of callback adapter objects, and the callbacks currently in force. Six callback
 * kinds (client instance, session, message, uploader, downloader and walkie-talkie) each keep a
 * base callback and an active one. A setBase call sets both, a regist call replaces only the
 * active one, and an unRegist call copies the base back. The getters return whatever is active at
 * the moment they are called. The virtual-number callback has only a setter with no base copy.
 */
package ws.cysano.im.JucoreAdp;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.ClientInstanceAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.DownloaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.MessageAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.SessionAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.UploaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.VirtualNumberAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.SystemContextForNative;
import ws.cysano.im.JucoreAdp.ClientInst.ClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.ContentObjectDownloader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.ContentObjectUploader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploader;
import ws.cysano.im.JucoreAdp.Crypto.Crypto;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Message.MessageInstance;
import ws.cysano.im.JucoreAdp.PhoneNumberParser.PhoneNumberParserInstance;
import ws.cysano.im.JucoreAdp.S3Storage.S3StorageInstance;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Session.SessionInstance;
import ws.cysano.im.JucoreAdp.Trace.Tracer;
import ws.cysano.im.JucoreAdp.VirtualNumber.IVirtualNumberCallback;
import ws.cysano.im.JucoreAdp.VirtualNumber.IVirtualNumberInstance;
import ws.cysano.im.JucoreAdp.VirtualNumber.VirtualNumberInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieCallback;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;

public class Jucore {
	/**
	 * Stays null until the first getInstance call, which builds the only Jucore and every object
	 * created by its field initialisers.
	 */
	private static Jucore instance = null;
	
	/**
	 * Shared process-wide and starts at 0; this class only declares it.
	 */
	public static long myUserId = 0;
	
	// 标志 object 是不是newly create()出来的。 
	public static boolean newlyCreat = false;
	/**
	 * Starts false; nothing in this class changes it.
	 */
	public static boolean initDone = false;
	
	private Jucore() {}
	
	/**
	 * The method is synchronized, so concurrent first calls cannot create two instances.
	 * newlyCreat is rewritten on every call: it is true only after the call that constructed the
	 * instance, and false after any later call. A caller must therefore read it right after its
	 * own call. With other threads calling too, the flag may already reflect someone else's call,
	 * because it is read outside the lock.
	 */
	public static synchronized Jucore getInstance(){
		if (instance == null) {
			instance = new Jucore();
			newlyCreat = true;
		}
		else {
			newlyCreat = false;
		}
		return instance;
	}
	
	/****************************************Base for callback*******************************************************/		
	private IClientInstCallback mClientInstCallback;	
	/**
	 * These are the active callbacks that the getters below return. Each stays null until its
	 * setBase or regist method is called.
	 */
	private ISessionCallback mSessionCallback;
	private IMessageCallback mMessageCallback;
	private IContentObjectUploadCallback mUploaderCallback;
	private IContentObjectDownloadCallback mDownloaderCallback;
	private IWalkieTalkieCallback mWalkieTalkieCallback;
	private IVirtualNumberCallback mVitualNumberCallback;
	
	/**
	 * These are the fallback callbacks that each unRegist method restores.
	 */
	private IClientInstCallback mBaseClientInstCallback = null;
	private ISessionCallback mBaseSessionCallback = null;
	private IMessageCallback mBaseMessageCallback = null;
	private IContentObjectUploadCallback mBaseUploaderCallback = null;
	private IContentObjectDownloadCallback mBaseDownloaderCallback = null;
	private IWalkieTalkieCallback mBaseWalkieTalkieCallback = null;
	
	private ISystemContext mSystemContext = null;
	
	/**
	 * Public and mutable, and null until some caller assigns it.
	 */
	public String curServer = null;  
	
	/**
	 * Setting a base also resets the active callback to it, so any override registered earlier is
	 * dropped. Like every setter here, it always returns true.
	 */
	public boolean setBaseInstCallback(IClientInstCallback b) {
		mBaseClientInstCallback = b;
		mClientInstCallback = mBaseClientInstCallback;
		return true;
	}
	
	/**
	 * Only one override is held at a time. A second regist replaces the first, and unRegist then
	 * goes straight back to the base, not to the earlier override. Passing null makes
	 * getInstCallback return null.
	 */
	public boolean registInstCallback(IClientInstCallback callback) {
		mClientInstCallback = callback;
		return true;
	}
	
	/**
	 * If no base was ever set, this sets the active callback to null.
	 */
	public boolean unRegistInstCallback() {
		mClientInstCallback = mBaseClientInstCallback;
		return true;
	}
	
	/**
	 * The session setter follows the same base/active pattern as the client-instance callback.
	 */
	public boolean setBaseSessionCallback(ISessionCallback b) {
		mBaseSessionCallback = b;
		mSessionCallback = mBaseSessionCallback;
		return true;
	}
	
	public boolean registSessionCallback(ISessionCallback callback) {
		mSessionCallback = callback;
		return true;
	}
	
	public boolean unRegistSessionCallback() {
		mSessionCallback = mBaseSessionCallback;
		return true;
	}
	
	/**
	 * The message setter uses the same pattern, assigning the argument directly to both fields.
	 */
	public boolean setBaseMessageCallback(IMessageCallback b) {
		mBaseMessageCallback = b;
		mMessageCallback = b;
		return true;
	}
	
	public boolean registMessageCallback(IMessageCallback callback) {
		mMessageCallback = callback;
		return true;
	}
	
	public boolean unRegistMessageCallback() {
		mMessageCallback = mBaseMessageCallback;
		return true;
	}
	
	public boolean setBaseUploaderCallback(IContentObjectUploadCallback b) {
		mBaseUploaderCallback = b;
		mUploaderCallback = b;
		return true;
	}
	
	public boolean registUploaderCallback(IContentObjectUploadCallback callback) {
		mUploaderCallback = callback;
		return true;
	}
	
	public boolean unRegistUploaderCallback() {
		mUploaderCallback = mBaseUploaderCallback;
		return true;
	}
	
	public boolean setBaseDownloaderCallback(IContentObjectDownloadCallback b) {
		mBaseDownloaderCallback = b;
		mDownloaderCallback = b;
		return true;
	}
	
	public boolean registDownloaderCallback(IContentObjectDownloadCallback callback) {
		mDownloaderCallback = callback;
		return true;
	}
	
	public boolean unRegistDownloaderCallback() {
		mDownloaderCallback = mBaseDownloaderCallback;
		return true;
	}
	
	public boolean setBaseWalkieTalkieCallback(IWalkieTalkieCallback b) {
		mBaseWalkieTalkieCallback = b;
		mWalkieTalkieCallback = b;
		return true;
	}
	
	public boolean registWalkieTalkieCallback(IWalkieTalkieCallback callback) {
		mWalkieTalkieCallback = callback;
		return true;
	}
	
	public boolean unRegistWalkieTalkieCallback() {
		mWalkieTalkieCallback = mBaseWalkieTalkieCallback;
		return true;
	}
	
	/**
	 * This writes the active virtual-number callback directly. No base copy is kept, and there is
	 * no regist/unregist pair, so a later call simply overwrites it.
	 */
	public boolean setBaseVirtualNumberCallback(IVirtualNumberCallback b) {
		mVitualNumberCallback = b;
		return true;
	}
	
	/**
	 * The context is stored for getSystemContext and stays null until this is called.
	 */
	public boolean setSystemContext(ISystemContext systemContext) {
		mSystemContext = systemContext;
		return true;
	}
	
	/****************************************Jni Adapter and Callback Adapter*******************************************************/		
	private JucoreAdpApi mJucoreAdpApi = new JucoreAdpApi();
	
	/**
	 * The adapter is created together with the singleton, so every caller shares this one object.
	 */
	public JucoreAdpApi getJucoreAdpApi() {
		return mJucoreAdpApi;
	}
    
    /****************************************Instance*******************************************************/	
	private SessionInstance mSessionInstance = new SessionInstance();
    /**
     * All service objects are built eagerly when the singleton is constructed, and each getter
     * returns the same object every time.
     */
    private ClientInstance mClientInstance = new ClientInstance();
    private MessageInstance mMessageInstance = new MessageInstance();
    private ContentObjectUploader mContentUploader = new ContentObjectUploader();
    private ContentObjectDownloader mContentDownloader = new ContentObjectDownloader();
    private PhoneNumberParserInstance mPhoneNumberParser = new PhoneNumberParserInstance();
    private WalkieTalkieInstance mWalkieTalkie = new WalkieTalkieInstance();
    private VirtualNumberInstance mVitualNumber = new VirtualNumberInstance();
    private S3StorageInstance mS3Storage = new S3StorageInstance();
    private Tracer mTracer = new Tracer();
    private Crypto mCrypto = new Crypto();		
    
    public IClientInstance getClientInstance() {
    	return mClientInstance;
    }
    
    /**
     * The returned callback may be the base, a registered override, or null if neither has been
     * set.
     */
    public IClientInstCallback getInstCallback() {
    	return mClientInstCallback;
    }
    
    public ISessionInstance getSessionInstance() {
    	return mSessionInstance;
    }
    public ISessionCallback getSessionCallback() {
    	return mSessionCallback;
    }
    
    public IMessageInstance getMessageInstance() {
    	return mMessageInstance;
    }
    public IMessageCallback getMessageCallback() {
    	return mMessageCallback;
    }
    
    public IContentObjectUploader getContentUploader() {
    	return mContentUploader;
    }
    
    public IContentObjectUploadCallback getUploaderCallback() {
    	return mUploaderCallback;
    }
    
    public IContentObjectDownloader getContentDownloader() {
    	return mContentDownloader;
    }
    
    public IContentObjectDownloadCallback getDownloaderCallback() {
    	return mDownloaderCallback;
    }
    
    /**
     * Unlike most getters here, this one exposes the concrete class rather than an interface.
     */
    public WalkieTalkieInstance getWalkieTalkie(){
    	return mWalkieTalkie;
    }
    
    public IWalkieTalkieCallback getWalkieTalkieCallback() {
    	return mWalkieTalkieCallback;
    }
    
    /**
     * The returned type is the IVirtualNumberInstance interface, although the field holds a
     * VirtualNumberInstance.
     */
    public IVirtualNumberInstance getVirtualNumberInst(){
    	return mVitualNumber;
    }
    
    /**
     * The result is whatever setBaseVirtualNumberCallback stored last, or null if it was never
     * called.
     */
    public IVirtualNumberCallback getVirtualNumberCallback() {
    	return mVitualNumberCallback;
    }
    
    public S3StorageInstance getS3StorageInstance(){
    	return mS3Storage;
    }
    
    public PhoneNumberParserInstance getPhoneNumberParser() {
    	return mPhoneNumberParser;
    }
    
    public Tracer getTracer(){
    	return mTracer;
    }
    
    public Crypto getCrypto(){
    	return mCrypto;
    }
    
    public ISystemContext getSystemContext() {
    	return mSystemContext;
    }
    
    /****************************************Callback Adapter En Instance*******************************************************/	
    private ClientInstanceAdpCallback mClientInstCallbackAdaptor = new ClientInstanceAdpCallback();
    /**
     * These callback adapters are created once with the singleton and returned unchanged by the
     * getters below.
     */
    private MessageAdpCallback mMessageCallbackAdaptor = new MessageAdpCallback();
    private SessionAdpCallback mSessionCallbackAdaptor = new SessionAdpCallback();
    private UploaderAdpCallback mUploaderCallbackAdaptor = new UploaderAdpCallback();
    private DownloaderAdpCallback mDownloaderCallbackAdaptor = new DownloaderAdpCallback();
    
    /**
     * Like the other adapters, this is a single object created with the singleton. It is separate
     * from the ISystemContext held in mSystemContext.
     */
    private SystemContextForNative mSystemContextAdaptor = new SystemContextForNative();
    private VirtualNumberAdpCallback mVirtualNumberCallbackAdaptor = new VirtualNumberAdpCallback();
    
    public ClientInstanceAdpCallback getClientInstanceCallbackAdaptor() {
    	return mClientInstCallbackAdaptor;
    }
    
    public MessageAdpCallback getMessageCallbackAdaptor() {
    	return mMessageCallbackAdaptor;
    }
    
    public SessionAdpCallback getSessionCallbackAdaptor() {
    	return mSessionCallbackAdaptor;
    }
    
    public UploaderAdpCallback getUploaderCallbackAdaptor() {
    	return mUploaderCallbackAdaptor;
    }
    
    public DownloaderAdpCallback getDownloaderCallbackAdaptor() {
    	return mDownloaderCallbackAdaptor;
    }
    
    public SystemContextForNative getSystemContextAdaptor() {
    	return mSystemContextAdaptor;
    }
    
    /**
     * The same adapter object is returned on every call for the life of the singleton.
     */
    public VirtualNumberAdpCallback getVirtualNumberCallbackAdaptor() {
    	return mVirtualNumberCallbackAdaptor;
    }
   
}
