package com.fennevel.server;

/**
 * Runs the requests that the server's GUI sends, and holds the phone's position that the agent
 * reports. A request is fields separated by semicolons; its first field names the action.
 */
final class CommandDispatcher {
	public static double geoLatitude=0.0;
	public static double geoLongitude=0.0;
	public static double sentLatitude=0.0;
	public static double sentLongitude=0.0;

	/**
	 * Actions the GUI may name, each with the AgentMessage type that carries it out.
	 */
	private static final String[] ACTIONS={"start reading","stop reading","reconnect agent","shutdown agent"};
	private static final int[] MESSAGE_TYPES={9,16,17,7};

	/**
	 * Posts the named action and answers "OK;action"; an unknown request is answered
	 * "UNKNOWN;request" and nothing is posted.
	 */
	public static String dispatch(String request) {
		String[] fields=StringUtils.splitSemicolons(request);
		if (fields.length > 0) {
			String action=fields[0].trim();
			for (int i=0; i<ACTIONS.length; i++) {
				if (ACTIONS[i].equalsIgnoreCase(action)) {
					System.out.println("Server request: "+ACTIONS[i]);
					FenneVelActivity.mainHandler.post(new AgentMessage(MESSAGE_TYPES[i], null, null, 0));
					return "OK;"+ACTIONS[i];
				}
			}
		}
		System.out.println("Unknown server request: "+request);
		return "UNKNOWN;"+request;
	}
}
