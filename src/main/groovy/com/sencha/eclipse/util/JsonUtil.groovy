/*
 * Parses JSON text or files into Groovy maps and lists, returning null for empty text, a missing
 * file or any parse error.
 */
package com.sencha.eclipse.util

import groovy.json.JsonParserType
import groovy.json.JsonSlurper

public class JsonUtil {
	
	public static parseJson(String jsonText, boolean laxParser = false) {
		
		if (!jsonText) {
			return
		}

		// LAX mode accepts relaxed syntax such as comments and unquoted keys.
		JsonSlurper slurper = laxParser ? new JsonSlurper(type: JsonParserType.LAX) : new JsonSlurper()
		def json
		
		try {
			json = slurper.parseText(jsonText)
		}
		catch (Exception e) { }
		
		// This is still null if parsing threw, since the exception is swallowed.
		json
	}
	
	public static parseJsonFile(File file, boolean laxParser = false) {
		
		if (!file.exists()) {
			return
		}
		
		JsonSlurper slurper = laxParser ? new JsonSlurper(type: JsonParserType.LAX) : new JsonSlurper()
		def json
		
		try {
			json = slurper.parse(file)
		}
		catch (Exception e) { }
		
		json
	}
	
	public static parseJsonFile(String dirPath, String fileName, boolean laxParser = false) {
		parseJsonFile(new File(dirPath, fileName), laxParser)
	}
}
