/*
 * Keeps one TernJob per Eclipse project and routes the editor's completion, documentation,
 * definition, namespace and file-sync requests to it. start schedules a job and registers this
 * object as its change listener, so done() drops the job from the map once it finishes, while stop
 * and stopAll cancel and drop jobs directly. Each query method builds a map shaped like a server
 * request and reaches the job through getJob, which starts one on demand unless told not to.
 * Replies come back as text and are parsed with JsonSlurper, or give null when empty.
 */
package com.sencha.eclipse.tern

import com.sencha.eclipse.EclipsePlugin
import groovy.json.JsonSlurper
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.jobs.IJobChangeEvent
import org.eclipse.core.runtime.jobs.IJobChangeListener

import java.util.concurrent.ConcurrentHashMap

@Singleton
class TernUtil implements IJobChangeListener {
    public static final String JS_EXT = "js"

    /**
     * Map of projects to tern instances, read and changed by the editor and job threads alike
     */
    private Map<IProject, TernJob> runningJobs= new ConcurrentHashMap<>()

    /**
     * schedule a new tern
     */
    TernJob start(IProject project) {
        EclipsePlugin.log("Starting Project for ${project.getName()}")
        // Setting ECLIPSE_TERN_PORT pins the server port. If it is unset or empty, overridePort
        // stays 0 and the third argument is true. For example, "12345" gives port 12345 and false.
        // A non-numeric value makes the int conversion throw before any job is created.
        String envPort = System.getenv("ECLIPSE_TERN_PORT")
        int overridePort = envPort ? envPort as int : 0

        TernJob job = new TernJob(project, overridePort, overridePort == 0)
        job.schedule()
        // Registering this listener is what lets done() drop the job from runningJobs when it
        // completes.
        job.addJobChangeListener(this)

        // A later start for the same project replaces the map entry.
        runningJobs.put(project, job)

        return job
    }

    /**
     * Stop the process related to the project
     *
     * @param project
     */
    void stop(IProject project) {
        EclipsePlugin.log("Sencha stop process for ${project.getName()}")
        TernJob job = runningJobs.get(project)
        // A project with no recorded job is ignored, so stop can be called repeatedly.
        if(job) {
            job.cancel()
            runningJobs.remove(project)
        }
    }

    /**
     * Stop all running tern instances
     */
    void stopAll() {
        EclipsePlugin.log("Stopping all running Sencha tern instances")
        runningJobs.values().toList().each {
            it.cancel()
        }
        // Clearing after the loop leaves the map empty whether or not done() has already removed
        // some entries.
        runningJobs.clear()
    }

    /**
     * Gets completions for the content in the file specified at the offset specified
     *
     * @param project
     * @param filePath path of file to get completions for
     * @param contentOffset offset of cursor in the file
     * @return
     */
    def getCompletions(IProject project, String filePath, int contentOffset) {
        EclipsePlugin.log("Getting completions for $filePath at $contentOffset")

        Map queryMap = [
            query: [
                type: "completions",
                file: filePath,

                /* The end of the range for which the query is
                 * interested, as a character offset into the
                 * file.
                 */
                end: contentOffset,

                // Whether to include types of the completions in
                // the result data.
                types: true,
                includeKeywords: true,
                // Whether the completions should be sorted in the
                // result array.
                sort: true,
                guess: false,
                // Whether to include documentation strings (if
                // available) in the completion information.
                docs: true,
                // Whether to include URLs for the completions in
                // the result data.
                urls: true,
                // Whether to include origins for the completions
                // in the result data.
                origins: true,
                // Can be set to true to include start and end
                // objects containing line/ch properties instead
                // of plain offsets into the file.
                lineCharPositions: false,
                caseInsensitive: true
            ]
        ]
        // Returns the parsed JSON reply, or null when the server sends nothing back. A server is
        // started first if the project has none.
        postResults(project, queryMap)
    }

    /**
     * Gets the namespace of the directory specified
     *
     * @param project
     * @param path project relative path to the directory
     * @return
     */
    String getNamespace(IProject project, String path) {
        EclipsePlugin.log("Getting namespace for $path")
        // Uses a GET on the namespace endpoint with dir=path as its query string, unlike the other
        // queries, which post a map.
        def results = getResults(project, "namespace", "dir=${path}")
        // An empty reply gives null, and so does a reply with no namespace key.
        if(results) {
            results['namespace']
        }
    }

    /**
     * Gets the URL to the documentation for the content in the file specified at the offset specified
     * @param project
     * @param filePath path of file to get completions for
     * @param contentOffset offset of cursor in the file
     * @return
     */
    String getDocumentationUrl(IProject project, String filePath, int contentOffset) {
        EclipsePlugin.log("Getting documentation for $filePath at $contentOffset")

        Map queryMap = [
            query: [
                type: "documentation",
                file: filePath,

                /* The end of the range for which the query is
                 * interested, as a character offset into the
                 * file.
                 */
                end: contentOffset,
            ],
        ]
        // Only the url field of the parsed documentation reply is returned; an empty reply gives null.
        postResults(project, queryMap)?['url']
    }

    /**
     * Gets the definition at the cursor offset in the file content
     * @param project
     * @param filePath The path to the file that contains the content
     * @param contentOffset The offset in the file content to search from
     * @return The definition
     */
    def getDefinition(IProject project, String filePath, int contentOffset) {
        EclipsePlugin.log("Getting definition for $filePath at $contentOffset")

        Map queryMap = [
            query: [
                type: "definition",
                file: filePath,

                /* The end of the range for which the query is
                 * interested, as a character offset into the
                 * file.
                 */
                end: contentOffset,
            ],
        ]
        postResults(project, queryMap)
    }

    /**
     * Helper to post to the tern server and parse the results
     * @param queryMap
     * @return
     */
    private postResults(IProject project, Map queryMap) {
        // getJob(project) starts a job when none is mapped, so every query can spin up a server.
        String response = getJob(project).post(queryMap)
        if(response) {
            return new JsonSlurper().parseText(response)
        } else {
            null
        }
    }

    /**
     * Helper to get from the tern server and parse the results
     * @param endpoint
     * @param query
     * @return
     */
    private getResults(IProject project, String endpoint, String query) {
        // The endpoint and query text are handed to the job unchanged, and the reply is parsed the
        // same way as in postResults.
        String response = getJob(project).doGetResponse(endpoint, query)
        if(response) {
            return new JsonSlurper().parseText(response)
        }  else {
            null
        }
    }

    /**
     * When startNew is false and no job is mapped, this returns null without starting one. refresh
     * is the only caller shown that relies on that.
     */
    TernJob getJob(IProject project, boolean startNew) {
        TernJob job = runningJobs.get(project)

        //if job doesn't exist yet and startNew then start it
        if(!job && startNew) {
            job = start(project)
        }

        return job
    }

    TernJob getJob(IProject project) {
        getJob(project, true)
    }

    boolean isRunning(IProject project) {
        TernJob job = getJob(project)
        // Because getJob(project) starts a job if none exists, even this check can launch a server
        // before pinging it.
        return job ? job.ping() : false
    }

    boolean sendFile(IProject project, String filePath, String fileContents) {

        Map filesMap = [
            files: [
                [
                    type: "full",
                    name: filePath,
                    text: fileContents
                ]
            ]
        ]

        TernJob job = getJob(project)

        // The full text of the file goes out only when the server answers a ping. Otherwise false
        // tells the caller that nothing was sent.
        if(job.ping()) {
            EclipsePlugin.log("Sending tern file: $filePath")
            job.post(filesMap, false)
            return true
        } else {
            return false
        }
    }

    boolean refresh(IProject project) {

        TernJob job = getJob(project, false)

        // The safe-navigation call makes a missing job give false, and no server is started.
        if(job?.ping()) {
            return job.refresh()
        } else {
            return false
        }
    }

    boolean removeFile(IProject project, String filePath) {

        //tell the tern server to remove the file
        Map filesMap = [
            files: [
                [
                    type: "delete",
                    name: filePath
                ]
            ]
        ]

        // Returns true whatever the post yields, and starts a job if the project had none.
        getJob(project).post(filesMap)
        return true
    }

    /* IJobChangeListener Methods */
    @Override
    void aboutToRun(IJobChangeEvent event) {}
    @Override
    void awake(IJobChangeEvent event) {}
    @Override
    void done(IJobChangeEvent event) {
        // start is the only place shown that adds this listener, so the finished job here is a
        // TernJob.
        TernJob ternJob = event.getJob() as TernJob
        EclipsePlugin.log("Tern Job for ${ternJob.getProject().getName()} is completed - removing from list of jobs")
        // The entry is removed only while it still maps the project to this job, so the next
        // getJob for that project starts a fresh job and a newer job's entry stays.
        runningJobs.remove(ternJob.getProject(), ternJob)
    }
    @Override
    void running(IJobChangeEvent event) {}
    @Override
    void scheduled(IJobChangeEvent event) {}
    @Override
    void sleeping(IJobChangeEvent event) {}

}
