/*
 * Declares the task progress tracking service. registerTaskProgress takes a name, a description
 * and a total task count and returns a String. updateTaskProgress reports a progress value, a
 * State and a message for a task id. The implementation is obtained through the Factory constant,
 * bound to the extension point id declared here.
 */
package blackboard.platform.taskprogress;

import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.extension.util.ExtensionIFactory;

public interface TaskProgressTrackerService {

	
	/**
	 * Declares one stored code per State constant for the persistence mapping.
	 */
	@EnumValueMapping(values = {"C", "E", "I"})
	public enum State {
		Complete,
		Error,
		InProgress;
		
		// Matches the exact, case-sensitive constant name, not the stored code: "Complete" returns
		// Complete, while "C", "complete" or null throws IllegalArgumentException.
		public static State fromName(String s) {
			for (State state : State.values()) {
				if(state.name().equals(s)) {
					return state;
				}
			}
			throw new IllegalArgumentException("Invalid State provided " + s);
			
		}
		
		
	}
	
	
	public String getBaseUrl();
	
	public String registerTaskProgress(String taskProgressName, String taskProgressDescription, int totalNumberOfTasks) throws TaskProgressServiceException;
	
	public void updateTaskProgress(String taskId, int progress, State state, String message) throws TaskProgressServiceException;
	
	public enum TaskProgressProperty {
		
		taskProgressParam("taskProgressParam");
		
		private final String _value;
		
		private TaskProgressProperty(String value) {
			_value = value;
		}
		
		public String getValue() {
			return _value;
		}
	}
	
	
	public static final String EXTENSION_POINT = "blackboard.platform.taskProgressTrackerService";
	
	
	
	/**
	 * Created once when the interface is initialized, from the interface class and
	 * EXTENSION_POINT; the meaning of the true flag is set by ExtensionIFactory.
	 */
	public static final ExtensionIFactory<TaskProgressTrackerService> Factory = ExtensionIFactory.getFactory(
			      TaskProgressTrackerService.class, EXTENSION_POINT, true);
	
	
	
}
