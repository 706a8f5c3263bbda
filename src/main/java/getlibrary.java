/*
 * Keeps a copy of h264dec.dll in the Temp directory that matches the one served by the remote
 * host, using a background thread started by the applet. The thread reads a local 4-byte version
 * stamp and fetches a remote "version;length" line. When the version bytes match and the existing
 * file has that length, it skips the download; otherwise it replaces the file, checks its size and
 * writes the new stamp. The result goes into the volatile status field, which the page polls
 * through GetStatus. The thread then waits until GetStatus returns a non-idle value or destroy is
 * called, since both set get_flag.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class getlibrary extends Applet implements Runnable {

	private Thread m_getlibrary;
	private String m_sRemoteHost;
	private URL m_urlRemoteHost;
	private Integer m_iRemotePort;
	private String m_sPassword;
	private HttpURLConnection connection = null;
	private URL serverAddress = null;
	private byte[] local_version = new byte[4], remote_version = new byte[4];
	private int remote_file_length=0;
	private String temp_path = null;
	private volatile int status = 1; //0->success -1->fail 1->idle
	/**
	 * Volatile because it is set from the page's calls and read by the download thread.
	 */
	private volatile boolean get_flag = false;
	
	public void run() {
		File dll_f = null, ver_f = null;
		FileOutputStream dll_fs = null, ver_fs = null;
		InputStream is = null;
		int len = 0;
		byte[] buf = new byte[1500];
		try {
			temp_path=System.getenv("Temp");
			if(getParameter("RemoteHost")!=null)
				m_sRemoteHost = getParameter("RemoteHost");
			else
			{
				m_urlRemoteHost = getCodeBase();
				m_sRemoteHost = m_urlRemoteHost.getHost();
			}
			// A missing or non-numeric RemotePort makes valueOf throw, which the catch below turns
			// into status -1.
			m_iRemotePort =  Integer.valueOf(getParameter("RemotePort"));
			m_sPassword = getParameter("DeviceSerialNo");
			GetVersion();
			// GetVersion swallows its own exceptions, so failure is reported only through status.
			if(status==-1) throw new Exception("get H264Dec version fail");
			//if local version is same
			if(Arrays.equals(local_version, remote_version))
			{
				File dll = new File(temp_path + File.separator + "h264dec.dll");
				if(dll.exists())
				{
					//if local file length is same
					if(dll.length()==remote_file_length)
					{
						status = 0;
						// The throw is an early exit; status is set to 0 first so the catch keeps
						// it as success.
						throw new Exception("H264Dec version is same");
					}
					//if local file length isn't same
					else
						dll.delete();
				}
			}
			
			//check dll
			dll_f = new File(temp_path + File.separator + "h264dec.dll");
			if(dll_f.exists())
			{
				if(dll_f.delete()==false)
				{
					status = -1;
					throw new Exception(temp_path+"/H264Dec.dll in use, can not delete");
				}
			}
			if(dll_f.createNewFile()==false)
			{
				status = -1;
				throw new Exception("create "+temp_path+"/H264Dec.dll fail");
			}
			dll_f.setWritable(true);
			//get dll
			if(m_iRemotePort ==8481 || m_iRemotePort ==80)
				serverAddress = new URL("http",m_sRemoteHost,80, "h264dec.dll");
			else
				serverAddress = new URL("http",m_sRemoteHost,m_iRemotePort, "h264dec.dll");
				
			connection = null;
			connection = (HttpURLConnection)serverAddress.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "user");
			connection.setRequestProperty("Authorization", "basic "+m_sPassword);
			connection.setDoInput(true);
			// A read that stalls for 10 seconds throws, ending in status -1.
			connection.setReadTimeout(10000);
		    connection.connect();
		    is = connection.getInputStream(); 
		    dll_fs = new FileOutputStream(dll_f);
		    // The loop ends when read returns -1; zero-length reads just pause 3 ms.
		    while ((len = is.read(buf, 0, buf.length)) >= 0) 
            { 
		    	if (len > 0) 
				{ 
					dll_fs.write(buf, 0, len); 
				}
				else
					Thread.sleep(3);
    		}	
    		is.close();
    		dll_fs.close();
    		// On a size mismatch the stamp is deleted too, so the next run cannot skip the
    		// download.
    		if(dll_f.length()!= remote_file_length)
    		{
    			dll_f.delete();
    			ver_f = new File(temp_path + File.separator + "h264dec.ver");
    			ver_f.delete();
    			status = -1;
    			throw new Exception("download H264Dec.dll fail");
    		}
    		else
    		{
    			ver_f = new File(temp_path + File.separator + "h264dec.ver");
    			ver_f.setWritable(true);
    			ver_fs = new FileOutputStream(ver_f);
    			// Stores the raw version bytes that the next GetVersion reads back as
    			// local_version.
    			ver_fs.write(remote_version, 0 , remote_version.length);
    			ver_fs.close();
    		}
    		status = 0;
    	} 
    	catch (Exception e) { 
			// Keeps 0 from the "version is same" exit and marks every other exception as -1.
			if(status!=0) status = -1;
		} finally { 
			try { if(is!=null) is.close(); } catch (Exception e) { }
			try { if(dll_fs!=null) dll_fs.close(); } catch (Exception e) { }
			try { if(ver_fs!=null) ver_fs.close(); } catch (Exception e) { }
			if(connection!=null) connection.disconnect();
			dll_f = null;
			ver_f = null;
			connection = null; 
		} 
		//wait for get status
    	try{
    		// Polls every 10 ms until GetStatus or destroy sets get_flag.
    		while(!get_flag)
    		{
	    		Thread.sleep(10);	
	    	}
    	}
    	catch(Exception e)
    	{
    	}
	}
	
	public void GetVersion() 
	{ 
		File ver_f = null;
		FileInputStream ver_fs = null;
		BufferedReader rd = null;
		String line = "";
		int patt = 0;
		try{
			//get local verion
			ver_f = new File(temp_path + File.separator + "h264dec.ver");
			if(ver_f.exists())
			{
				ver_fs = new FileInputStream(ver_f);
				// Reads up to 4 bytes; with a shorter file the remaining bytes keep their earlier
				// values.
				ver_fs.read(local_version, 0, 4);
				ver_fs.close();
			}
			else
				java.util.Arrays.fill(local_version, (byte)0x30);
			// Ports 8481 and 80 both go to port 80; another port such as 8080 is used as given.
			if(m_iRemotePort ==8481 || m_iRemotePort ==80)
				serverAddress = new URL("http",m_sRemoteHost,80,"h264dec.ver");
			else
				serverAddress = new URL("http",m_sRemoteHost,m_iRemotePort,"h264dec.ver");
			connection = null;
			connection = (HttpURLConnection)serverAddress.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "user");
			connection.setRequestProperty("Authorization", "basic "+m_sPassword);
			connection.setDoInput(true);
			connection.setReadTimeout(10000);
		    connection.connect();
		
		    rd = new BufferedReader(new InputStreamReader(connection.getInputStream())); 
			// Each line is "version;length", e.g. "0102;123456" gives the bytes of "0102" and
			// length 123456. The last line wins, and a line without ';' makes substring throw,
			// which sets status -1.
			while((line = rd.readLine()) != null) 
		    {
		    	patt = line.indexOf(';');
		    	remote_version = line.substring(0, patt).getBytes(); 
		    	remote_file_length=Integer.valueOf(line.substring(patt+1));
		    }
		    rd.close();
	    } catch (Exception e) { 
			status = -1;
		} finally { 
			if(connection!=null) connection.disconnect();
			ver_f = null;
			ver_fs = null;
			rd = null;
			connection = null;
		} 
	} 
	
	public int GetStatus()
	{
		// Status is read once, so the flag decision and the returned value agree.
		int local_status = status;
		//inform thread to quit
		if(local_status!=1) get_flag = true;
		return local_status;	
	}
	
	public void destroy()
	{
		//inform thread to quit
		get_flag = true;
	}
	
	public void start() 
	{ 
    	// Each call to start creates and starts a new download thread.
    	m_getlibrary = new Thread(this);
		m_getlibrary.start(); 
	}    
}
