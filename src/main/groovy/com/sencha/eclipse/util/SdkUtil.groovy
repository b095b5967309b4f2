/*
 * Recognizes Sencha SDK root directories by the presence of cmd/sencha.cfg and reads SDK name and
 * version, preferring package.json and falling back to the properties in cmd/sencha.cfg.
 * getWorkspaceSdkInfo resolves the ext and touch directories from the workspace config and passes
 * each one to getSdkInfo. getThemeNames either returns the fixed universal pair or scans package
 * folders under the SDK for theme packages.
 */
package com.sencha.eclipse.util

public class SdkUtil {
  
  static final String[] UNIVERSAL_THEMES = ["theme-neptune", "theme-triton"]
  
  /**
   * Checks if a directory is a Sencha SDK root (contains cmd/sencha.cfg)
   */
  public static boolean isValidSdk(String directoryPath) {
    if( !directoryPath ) {
      return false
    }
    
    //trim before retrieving directory
    directoryPath = directoryPath.trim()
    // The root must exist before cmd/sencha.cfg is checked, and the cfg path is built from the
    // trimmed path.
    if( new File( directoryPath )?.exists() ) {
      File senchaCfg = new File( "${directoryPath}/cmd", 'sencha.cfg' )
      if( senchaCfg.exists() ) {
        return true
      }
    }
    return false
  }
  
  /**
   * Tests if the file or any parent of the file is a sdk root. 
   */
  public static boolean isInValidSdk(File dir) {
    // Walks upward: for /sdk/packages/foo it tests /sdk/packages/foo, then /sdk/packages, then
    // /sdk, and returns true at the first root found; it returns false once no parent remains.
    while(dir) {
      if( isValidSdk( dir.path ) ) {
        return true
      } else {
        dir = dir.parentFile
      }
    }
    return false
  }
  
  /**
   * Test if this is an ExtJs SDK
   */
  public static boolean isExtJsSdk(SdkInfo sdk) {
    // Null-safe, so a null sdk gives false.
    return "ext" == sdk?.name
  }
  
  /**
   * Get the SDK information from package.json or, failing that, cmd/sencha.cfg
   */
  public static SdkInfo getSdkInfo(String directoryPath) {
    if( !directoryPath ) {
      return null
    }
    
    // package.json wins when present, and compatVersion is read only here, so info built from
    // sencha.cfg leaves compatibleVersion unset.
    def packageInfo = JsonUtil.parseJsonFile( directoryPath, 'package.json' )
    if( packageInfo ) {
      return new SdkInfo(name: (String) packageInfo['name'], version: (String) packageInfo['version'], compatibleVersion: (String) packageInfo['compatVersion'], path:directoryPath )
    }

    // The framework.name and framework.version properties supply name and version.
    def file = new File( "${directoryPath}/cmd", 'sencha.cfg' )
    if( file.exists() ) {
      
      Properties props = new Properties()
      def is = new FileInputStream( file )
      props.load( is )
      is.close()
      return new SdkInfo(name: (String) props.get("framework.name"), version: (String) props.get("framework.version"), path:directoryPath )
    }
    
    return null
  }
 
  /**
	 * Returns theme name list
	 */
	public static List<String> getThemeNames(final SdkInfo sdk, final String toolkit) {
		def themeList = []
		
		// With a null or empty toolkit the packages folder is scanned; otherwise the folder named
		// by toolkit under the SDK path is scanned.
		def packages = new File(sdk.path, toolkit ?: 'packages')
    if( toolkit == 'universal' ) {
      themeList = UNIVERSAL_THEMES
		} else if(packages.exists() && packages.isDirectory()) {
			packages.listFiles().each { packageDir ->
				if( packageDir.directory ) {
					def packageFile = new File( packageDir, 'package.json' )
					if( packageFile?.exists() ) {
						def packageJson = JsonUtil.parseJsonFile( packageFile, true )
						// Only subdirectories whose package.json has type "theme" add their name,
						// in listFiles order.
						if( packageJson['type'] == 'theme' ) {
							themeList << packageJson['name']
						}
					}
				}
			}
		}
		return themeList
	}

  /**
   * Finds the SDK setup info files under a given workspace path
   * 
   * @param workspacePath the path to the workspace
   */
  public static SdkInfo[] getWorkspaceSdkInfo(String workspacePath) {
    
    def props = AppUtil.getWorkspaceConfig(workspacePath)
    if( props ) {
      // findResults drops nulls, so the result has zero to two entries with ext first. For
      // example, ext.dir=${workspace.dir}/ext with workspace /w resolves to /w/ext.
      return ['ext', 'touch'].findResults {
        def dir = props.getProperty( "${it}.dir" )
        dir ? getSdkInfo( dir.replace( '${workspace.dir}', workspacePath ) ) : null
      }
    }
     
    // Returned when no workspace config is found.
    return null
  }

}
