/*
 * Installs, configures and removes the Windows service named DaletService by running sc commands
 * through ProcessRunner, and checks Windows credentials. installDaletService first grants the
 * account the service logon right. installService then closes mmc.exe, deletes any existing
 * service, creates the new one and points the NSCP service at the same account. Only if that
 * returns true does setDSFailureConf set the restart-on-failure actions. The exit codes of the sc
 * commands are only logged, so each boolean method returns false only when running a command
 * throws.
 */
package serviceimpl.tools;

import com.dalet.processrunner.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.processes.LocalProcessKiller;

import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

public class DaletServicesUtil {

	private static final Logger logger = LoggerFactory.getLogger(DaletServicesUtil.class);
	
	
	/**
	 * This method install and set proper configuration to DaletService
	 * @param binFolder DaletService exe folder path
	 * @param user DaletService user
	 * @param password DaletService password
	 */
	public static boolean installDaletService(File binFolder,String user,String password) {
		
		// set SeServiceLogonRight to user
		SeServiceLogonRight.setSeServiceLogonRight(user);
		
		logger.debug("Installing DaletService on host.");
		return 	installService((new File (binFolder,"DaletService.exe")).getAbsolutePath(), user, password)
				&& setDSFailureConf();
	}
	
	private static boolean setDSFailureConf(){
		
		LocalProcessKiller localProcessKiller = new LocalProcessKiller();
		
		killServicesWindow(localProcessKiller);
		
		ProcessRunner procRunner = new ProcessRunner();
		List<String> cmd = new ArrayList<String>();
		cmd.add("sc");
		cmd.add("failure");
		cmd.add("DaletService");
		cmd.add("reset=");
		// reset= is in seconds, so 86400 clears the failure count after one day; actions pairs an
		// action with a delay in milliseconds: restart after 15000, restart after 30000, then an
		// empty action after 1000.
		cmd.add("86400");
		cmd.add("actions=");
		cmd.add("restart/15000/restart/30000//1000");
		StringBuilder output = new StringBuilder();
		
		
		try {
		
			final long runnerRes = procRunner.executeCmd(cmd, output);
			
			logger.debug("Result: "+runnerRes+" "+output);
			
			// Returns true whatever exit code sc reported; only an exception from the runner
			// yields false.
			return true;
			
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		
		return false;
	}
	
	public static boolean deleteService(){
		logger.debug("DeleteService:"+"DaletService");

		ProcessRunner procRunner = new ProcessRunner();
		List<String> cmd = new ArrayList<String>();
		cmd.add("sc");
		cmd.add("delete");
		cmd.add("DaletService");

		StringBuilder output = new StringBuilder();
		List<String> queryCmd = new ArrayList<String>();
		queryCmd.add("sc");
		queryCmd.add("query");
		queryCmd.add("DaletService");
		queryCmd.add(" | find \"STATE\"");
		
		try {
			
			long runnerRes = procRunner.executeCmd(cmd, output);
			
			logger.debug("Result: "+runnerRes+" "+output);
			
			// A fresh builder keeps the delete output out of the query output that is checked
			// next.
			output = new StringBuilder();
			
			runnerRes = procRunner.executeCmd(queryCmd, output);
			
			// This check only chooses which message is logged; the method returns true in both
			// branches once both commands have run.
			if (new String(output).contains("The specified service does not exist"))
			{
				logger.debug("service was deleted successfully");
			}
			else
			{
				logger.error("error while deleting service DaletService "+runnerRes+" "+output);}
			
				return true;
			
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		
		return false;
	}
	
	/**
	 * Closing the services console is best effort: an IOException is logged and the caller carries
	 * on.
	 */
	public static void killServicesWindow(LocalProcessKiller localProcessKiller) {

		try {
			localProcessKiller.killByName("mmc.exe");
			logger.info("kill services window successfully");

		} catch (IOException e) {
			logger.error("unable to kill services window before delete DaletService",e);
		}

	}
	
	public static boolean installService(String binPath,String user, String password){

		LocalProcessKiller localProcessKiller = new LocalProcessKiller();
		killServicesWindow(localProcessKiller);
		
		// Any existing DaletService is removed first so that sc create does not meet an existing
		// service; the result of the removal is not checked.
		deleteService();

		try {
			
			ProcessRunner procRunner = new ProcessRunner();
			List<String> cmd = new ArrayList<String>();
			cmd.add("sc");
			cmd.add("create");
			cmd.add("DaletService");
			cmd.add("binpath=");
			// Produces the argument "\"path\"", keeping escaped quotes inside, so a stored path
			// containing spaces stays one token.
			cmd.add("\"\\\""+binPath +"\\\"\"");
			cmd.add("start=");
			cmd.add("auto");
			cmd.add("obj=");
			cmd.add(user);
			cmd.add("password=");

			List<String> cmd_nscp = new ArrayList<String>();
			cmd_nscp.add("sc");
			cmd_nscp.add("config");
			cmd_nscp.add("NSCP");
			cmd_nscp.add("obj=");
			cmd_nscp.add(user);
			cmd_nscp.add("password=");
			cmd_nscp.add(password);
		
			
			
			cmd.add(password);
			
			StringBuilder output = new StringBuilder();
			
			long runnerRes = procRunner.executeCmd(cmd, output);
			
			logger.debug(binPath +" installation has completed with exit code: "+ runnerRes + ". The exe output is: " + output);
			
			output.delete(0, output.length() ); 
			
			// Reconfigures the NSCP service to run under the same account and password as
			// DaletService.
			runnerRes = procRunner.executeCmd(cmd_nscp, output);
			
			logger.debug(binPath +" installation has completed with exit code: "+ runnerRes + ". The exe output is: " + output);
			
			
			
			return true;

		} catch (Exception e) {
			// The message may hold the command line with the password, so everything from the
			// first "password" (matched in any case) onward is cut off and replaced by a masking
			// suffix; for example "... obj= u password= p" is logged as "... obj= u " followed by
			// that suffix.
			String containCmd = e.getMessage();
			int pos = containCmd.toLowerCase().indexOf("password");
		if (pos == -1)
		{
			logger.error(containCmd,e);
			}
			
			else
			{
			
			// the exception is not logged here since its message holds the password
			logger.error(containCmd.substring(0,pos) + "pasword ***");
			}
			logger.debug(binPath +" installation was not completed successfully");
		}

		return false;
	}
	/**
	 * Method that tests user and password
	 * @return true if succeed
	 */
	public static boolean checkUserPassword(String user, String password, StringBuilder sb){
	       
		  try
		  {
			  
			  // logonUser attempts a Windows logon with the given credentials, and a non-null
			  // identity counts as valid; dispose is called once its name has been logged.
			  IWindowsAuthProvider prov = new WindowsAuthProviderImpl();
			  IWindowsIdentity identity = prov.logonUser(user, password);
				if (identity ==null)
				{
					return false;
				}
				logger.debug("User identity: "+identity.getFqn());
				identity.dispose();
				return true;
			  
		   }
		   catch (Exception ex)
		   {
			   // sb receives the exception text only on failure, so the caller can show why the
			   // check failed.
			   sb.append(ex);
			   logger.error(ex.getMessage(),ex);
			   return false;
		   }
		   
	} 
	
}
