/*
 * Stand-in for the scheduling server, which can't be had here: instead of taking requests from the
 * server, it reads one request from a properties file, hands it to the module and prints the
 * answer, one field a line.
 *
 * Request file keys: command (Run or Validate), requestId, executingHostId, action (the action
 * SQL, may be left out); target.N and source.N = typeId,serverId,owner,name (owner may be empty);
 * attribute.NAME = value; variable.NAME = value; trigger.N = event,databaseId,statement.
 */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ActionAttribute;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class datasqillProgramStart {

	/** Runs the module on the request file args[0] and prints its answer
	 * @param args		args[0] is the request file
	 * @param program	The module
	 */
	public static void init(String[] args, datasqillProgram program) {
		try (Reader reader = new FileReader(args[0])) {
			Properties props = new Properties();
			props.load(reader);
			List<ActionAttribute> attributes = new ArrayList<>();
			List<Variable> variables = new ArrayList<>();
			for (String key : props.stringPropertyNames()) {
				if (key.startsWith("attribute.")) attributes.add(new ActionAttribute(key.substring(10), props.getProperty(key)));
				if (key.startsWith("variable.")) variables.add(new Variable(key.substring(9), "String", props.getProperty(key)));
			}
			List<TriggerStatement> triggers = new ArrayList<>();
			for (String[] trigger : numbered(props, "trigger.", 3)) {
				triggers.add(new TriggerStatement(trigger[0], Long.valueOf(trigger[1]), trigger[2]));
			}
			Action action = new Action(props.getProperty("action"), attributes, objects(props, "source."), objects(props, "target."),
					Long.parseLong(props.getProperty("executingHostId", "0")));
			datasqillTransformationRequest request = new datasqillTransformationRequest(Long.valueOf(props.getProperty("requestId", "0")),
					props.getProperty("command"), action, triggers, variables);
			datasqillTransformationAnswer answer = program.execute(request);
			System.out.println("requestId=" + answer.getRequestId());
			System.out.println("errorCode=" + answer.getErrorCode());
			System.out.println("moduleName=" + answer.getModuleName());
			System.out.println("errorMessage=" + answer.getErrorMessage());
			System.out.println("rowsProcessed=" + answer.getRowsProcessed());
			System.out.println("resultingStatement=" + answer.getResultingStatement());
			System.out.println("rowsRejected=" + answer.getRowsRejected());
			if (answer.getDependencyList() != null) answer.getDependencyList().forEach(dep -> System.out.println("dependency=" + dep));
			if (answer.getStatistics() != null) answer.getStatistics().forEach(stat -> System.out.println("statistic=" + stat));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** The values of the keys prefix.N in the order of N, each split at its first commas */
	private static List<String[]> numbered(Properties props, String prefix, int parts) {
		List<String[]> values = new ArrayList<>();
		props.stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
				.sorted(Comparator.comparingLong(key -> Long.parseLong(key.substring(prefix.length()))))
				.forEach(key -> values.add(props.getProperty(key).split(",", parts)));
		return values;
	}

	/** The objects given as prefix.N = typeId,serverId,owner,name */
	private static List<ObjectDs> objects(Properties props, String prefix) {
		List<ObjectDs> objects = new ArrayList<>();
		for (String[] object : numbered(props, prefix, 4)) {
			objects.add(new ObjectDs(Long.parseLong(object[0].trim()), Long.valueOf(object[1].trim()), object[2].isBlank() ? null : object[2].trim(), object[3].trim()));
		}
		return objects;
	}
}
