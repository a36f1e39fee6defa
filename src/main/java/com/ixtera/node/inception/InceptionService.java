/*
 * Runs the inception sequence of preRun, config init and postRun, where both hooks are empty for
 * subclasses to fill.
 */
package com.ixtera.node.inception;

public class InceptionService {

	public void start() {
		preRun();
		runConfigInit();
    	postRun();
	}
	
	protected void runConfigInit() {
		new InceptionInitFlowExecuter().execute();
	}

	protected void preRun() {
	}

	protected void postRun() {
	}
	
	
	public static void main(String[] args) {
		try {
			InceptionService service = new InceptionService();
			service.start();
			// The JVM exits with status 0 unless the InceptionDemon system property is exactly
			// "true"; any Throwable is printed and also exits with 0.
			String demon = System.getProperty("InceptionDemon");
			if (demon == null || !demon.equals("true")) {
				System.exit(0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

}
