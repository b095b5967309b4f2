/*
 * Runs a Tern server for one Eclipse project as a background job and talks to it over HTTP on
 * localhost. When the job runs, it picks a free port if none was given and watches the project's
 * metadata folder for status.json. It then launches Tern with the port, directory and license
 * file, logs its output, and turns its exit code into a job status. A second, user-visible job
 * polls status.json to show indexing progress. The two jobs coordinate through the shared
 * cancelled, hideCancelError, displayingProgress and running flags.
 */
package com.sencha.eclipse.tern

import static com.sencha.eclipse.EclipsePlugin.log
import static com.sencha.eclipse.EclipsePlugin.logError

import com.sencha.eclipse.EclipsePlugin
import com.sencha.eclipse.util.ErrorUtil
import com.sencha.eclipse.util.JsonUtil
import com.sencha.eclipse.util.LicenseService

import groovy.json.JsonOutput
import groovy.transform.PackageScope

import org.apache.commons.io.monitor.FileAlterationListener
import org.apache.commons.io.monitor.FileAlterationMonitor
import org.apache.commons.io.monitor.FileAlterationObserver
import org.apache.http.HttpStatus
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.jobs.Job

class TernJob extends Job {
	
	public static final String METADATA_FOLDER = ".sencha/temp/.ide"
	/**
	 * Exit code that runProcess maps to the message about an unreadable config.json instead of the
	 * generic failure.
	 */
	public static final int INVALID_JSON_ERROR_CODE = 78
	
	IProject project
	String path
	boolean displayingProgress = false
	boolean running = false
	
	private Process p
	private Job progBarJob // the progress job shown last, cancelled when Tern ends
	private int port
	private boolean cancelled = false
	private boolean hideCancelError = false
	private boolean startProcess // false when an external tern process is expected
	
	/**
	 * A port of 0 makes runTernProcess ask the OS for a free port. With startProcess false, run
	 * returns OK at once and the HTTP calls go to an already running server on the given port.
	 */
	TernJob(IProject project, int port = 0, boolean startProcess = true) {
		super("Tern ${project.name}")
		
		this.project = project
		this.path = project.location.toFile().path
		this.port = port
		this.startProcess = startProcess
		log "New TernJob for ${project.name} - ${this.path} port: ${port} startProcess: ${startProcess}"
		new TernInstaller().ensureInstalled()
		// Eclipse system jobs are hidden from the progress view; the indexing job from
		// initProgressBar is the one the user sees.
		this.system = true
	}
	
	int getPort() {
		return this.port
	}
	/////////////////////////////////////////////////////////
	// Tern commands
	/////////////////////////////////////////////////////////
	boolean ping() {
		return doGet("ping")
	}
	
	/**
	 * The progress job starts before the refresh request, so the re-indexing that Tern reports
	 * through status.json is displayed.
	 */
	boolean refresh() {
		initProgressBar()
		return doGet("refresh")
	}
	/////////////////////////////////////////////////////////
	
	private URI getTernUri(String endpoint = null, String query = null) {
		def uri = new URI("http://localhost:${this.port}/${endpoint ? endpoint : ''}${query ? '?' + query : ''}")
		log("Using Tern URL: ${uri}")
		return uri
	}
	
	/**
	 * Returns true only for HTTP 200; any exception, such as a refused connection when Tern is not
	 * up, gives false instead of propagating. Each request's client and response are closed.
	 */
	boolean doGet(String endpoint) {
		try {
			return HttpClients.createDefault().withCloseable { client ->
				client.execute(new HttpGet(getTernUri(endpoint))).withCloseable { CloseableHttpResponse response ->
					response.statusLine.statusCode == HttpStatus.SC_OK
				}
			}
		}
		catch(Exception ex) {
			return false
		}
	}
	
	/**
	 * A non-200 status is logged but its body is still returned; null comes back only when the
	 * request throws.
	 */
	String doGetResponse(String endpoint, String query = null) {
		try {
			return HttpClients.createDefault().withCloseable { client ->
				client.execute(new HttpGet(getTernUri(endpoint, query))).withCloseable { CloseableHttpResponse response ->
					if(response.statusLine.statusCode != HttpStatus.SC_OK) {
						logError("Tern Error GET Response Status: " + response.statusLine)
					}
					def responseStr = response.entity.content.readLines('UTF-8').join('\n')
					log("GET Response from Tern server: " + responseStr)
					return responseStr
				}
			}
		} catch(Exception ex) {
			return null
		}
	}

	/**
	 * Every JSON request goes to the root URL. Unlike the GET helpers, exceptions from the request
	 * reach the caller; logJson false leaves the body out of the log.
	 */
	String post(Map map, boolean logJson = true) {
		def json = JsonOutput.toJson(map)
		if(logJson) {
			log("Sending JSON to Tern: " + json)
		}
		HttpPost post = new HttpPost(getTernUri())
		post.setEntity(new StringEntity(json))
		return HttpClients.createDefault().withCloseable { client ->
			client.execute(post).withCloseable { CloseableHttpResponse response ->
				if(response.statusLine.statusCode != HttpStatus.SC_OK) {
					logError("Tern Error Response Status: " + response.statusLine)
				}
				def responseStr = response.entity.content.readLines('UTF-8').join('\n')
				log("Response from Tern server: " + responseStr)
				return responseStr
			}
		}
	}
	
	/////////////////////////////////////////////////////////
	// EclipseJob Methods
	/////////////////////////////////////////////////////////
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if(startProcess) {
			return runTernProcess(monitor)
		}
		else {
			log("Did not start tern process - expecting external tern process to run on port ${port}")
			// automatically come back as 'done' 
			return Status.OK_STATUS
		}
	}
	
	private IStatus runTernProcess(IProgressMonitor monitor) {
		initProgressBar()
		
		// if no port provided, make a random available port
		if(this.port == 0) {
			ServerSocket s = null
			try {
				// passing 0 as port requests a random available port number from the OS
				s = new ServerSocket(0)
				// The socket only discovers a free port and is closed in finally before Tern
				// starts, so Tern can bind that port itself.
				this.port = s.localPort
				log("Tern will listen on port ${this.port} for ${project.name}")
			}
			finally {
				s.close()
			}
		}
		
		// listen for changes to the status.json file
		File statusFile = new File(path + '/' + METADATA_FOLDER)
		FileAlterationObserver observer = new FileAlterationObserver(statusFile)
		observer.addListener(new StatusFileListener(this))
		// Polls the folder every 500 ms on its own thread until stopped after the process exits.
		FileAlterationMonitor statusMonitor = new FileAlterationMonitor(500, observer)
		statusMonitor.start()
		
		// Start Tern
        String[] params = [
            TernInstaller.getTernPath(),
            '--port', "" +this.port,
            '--dir', path, 
            '--license', LicenseService.instance.getLicenseFilePath(),
			'--app', 'eclipse'
        ]
        log("Executing tern: ${params}")
        
        ProcessBuilder pb = new ProcessBuilder(params)
		try {
			p = pb.start()
		} catch(IOException ex) {
			// Tern never ran: the status folder watch and the progress bar end with this job.
			statusMonitor.stop()
			hideCancelError = true
			progBarJob.cancel()
			throw ex
		}
		// stderr is collected on its own thread while Tern runs, so a full pipe never blocks it.
		def errorText = new StringBuffer()
		Thread errorReader = p.consumeProcessErrorStream(errorText)
		def input = new BufferedReader(new InputStreamReader(p.getInputStream()))
        
        // Reads stdout until Tern closes it, so this job's thread stays here for the whole life of
        // the server.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
			log("Tern " + project.name + " [${this.port}] - " + line)
		}
        
        def processStatus = p.waitFor()
        statusMonitor.stop()
        // The cancelled flag, set by either job's canceling, yields CANCEL_STATUS whatever the
        // exit code was.
        if(cancelled) {
       		log("Tern process on port ${port} shutdown for ${path} - Cancelled: ${cancelled}")
       		return Status.CANCEL_STATUS
        }
        else {
	        // A clean exit that was not requested still counts as a failure, because the server is
	        // meant to keep running until cancelled.
	        if(processStatus == 0) {
				// hideCancelError is set before cancelling the progress job. Its canceling sets
				// cancelled, and this flag stops it from adding its own error status on top of
				// this one.
				hideCancelError = true
				progBarJob.cancel()
	        	return new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, "Tern process ended unexpectedly on port ${port} for ${path}\n\nSencha Ext JS autocompletion will be disabled", new RuntimeException("Tern Process Killed"))
			}
	        if(processStatus == INVALID_JSON_ERROR_CODE) {
				hideCancelError = true
				progBarJob.cancel()
	        	return new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, "Tern process ended - Could not read .sencha/ide/config.json, please ensure that this file uses valid JSON syntax and then reopen your project.")
	        }
			 
			hideCancelError = true
			progBarJob.cancel()
			
			def errorOutput = ''
			try {
				// The stderr reader ends with the process; if it is interrupted, the exception
				// carries an empty message.
				errorReader.join()
				errorOutput = errorText.toString()
			} catch(InterruptedException ex) {
				// ignore
			}
			return new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, "Tern process ended unexpectedly with exit code ${p.exitValue()} on port ${port} for ${path}\n\nSencha Ext JS autocompletion will be disabled", new RuntimeException(errorOutput))
        }
	}
	
	@Override
	protected void canceling() {
		// Cancelling sets the flag and sends the stop request, so Tern exits, the stdout loop ends
		// and runTernProcess returns.
		log("Cancelling tern job")
		cancelled = true
		stopProcess()
	}
	
	private synchronized Job initProgressBar() {
		// Only one progress job is shown at a time; a second call while one is scheduled or
		// displaying returns null.
		if(displayingProgress) {
			return null
		}
		displayingProgress = true
		// clear out the status.json file
		new File("${path}/${METADATA_FOLDER}/", "status.json").delete()
		
		def parseJob = new Job("Sencha indexing ${project.name}") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
            	monitor.beginTask("Indexing ${project.name}...", 100)
            	int pctComplete = 0
            	hideCancelError = false
            	// Polls every 200 ms until Tern reports 100 or either job is cancelled. For
            	// example, with 30 already shown and 55 in the file, worked(25) is called; a lower
            	// value is ignored, so the bar never moves back.
            	while(!cancelled && pctComplete != 100) {
            		sleep(200)
            		// Cancelling the visible progress bar kills the Tern process directly, which
            		// then ends runTernProcess.
            		if(monitor.isCanceled()) {
            			if(p != null) {
            				p.destroy()
            			}
            		}
            		def status = JsonUtil.parseJsonFile(new File("${path}/${METADATA_FOLDER}/", "status.json"))
            		if(status) {
            			int diff = (status['pctComplete'] as int) - pctComplete
            			if(diff > 0) {
	            			monitor.worked(diff)
	            			pctComplete = status['pctComplete'] as int
						}
    				}
            	}
            	monitor.done()
            	displayingProgress = false
            	// Marks that indexing has finished at least once, which StatusFileListener
            	// requires before it opens a new progress bar.
            	running = true
            	// A user cancel reports an error with the do-not-report code. A cancel caused by
            	// the server ending is suppressed because runTernProcess already returns its own
            	// error.
            	if(cancelled && !hideCancelError) {
            		return new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, ErrorUtil.DO_NOT_REPORT_CODE, "Cancelling this indexing job will prevent Sencha Ext JS autocompletion from working", null)
            	}
                return Status.OK_STATUS
            }
            // Sets the job-wide cancelled flag, so the polling loop ends and runTernProcess later
            // returns CANCEL_STATUS.
            protected void canceling() {
            	cancelled = true
                log("Cancelling parsing progress bar for ${project.name}...")
            }
        }
        // Marks the job as user-initiated so Eclipse shows it prominently, unlike the hidden Tern
        // job.
        parseJob.user = true
        progBarJob = parseJob
        parseJob.schedule()
        return parseJob
	}
	
	private boolean stopProcess() {
		return doGet('stop')
	}
	
	// filters only for changes to status.json, starts the progress bar
	@PackageScope
	class StatusFileListener implements FileAlterationListener {
		TernJob job
		
		StatusFileListener(TernJob job) {
			this.job = job
		}
		
		@Override
	    void onFileChange(File file) {
	    	handleStatusFileChange(file)
	    }

	    @Override
		void onFileCreate(File file) {
			handleStatusFileChange(file)
		}
		
		@Override
		void onFileDelete(File file) {
			handleStatusFileChange(file)
		}
		
	    private void handleStatusFileChange(File statusFile) {
	    	// Reacts only to status.json, only after the first indexing has finished, and only
	    	// when no bar is showing. A status below 100 then means Tern has started indexing
	    	// again on its own.
	    	if(statusFile?.getName() == 'status.json' && isRunning() && !isDisplayingProgress()) {
		    	def status = JsonUtil.parseJsonFile(statusFile)
		    	if(status && (status['pctComplete'] as int) != 100) {
	    			log("Detected status.json file change")
	    			job.initProgressBar()
		    	}
	    	}
	    }

	    /**
	     * Directory events and observer start or stop need no handling; only file events matter
	     * for status.json.
	     */
	    @Override
	    void onDirectoryChange(File file) {
	    }
	    
	    @Override
		void onDirectoryCreate(File directory) {
		}
		
		@Override
	    void onDirectoryDelete(File directory) {
	    }
	    
	    @Override
	    void onStart(FileAlterationObserver observer) {
	    }
	    
	    @Override
	    void onStop(FileAlterationObserver observer) {
	    }
	}
}
