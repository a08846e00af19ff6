/*
 * Reads jBPM process runtime state and writes process definitions back out as jPDL XML. The token
 * helpers walk the token tree from the root token, breadth-first, and can narrow it to tokens
 * resting in working nodes. They use peeloutNode so that type checks see the real node class
 * behind a Hibernate proxy. The variable helpers read or create process variables scoped to single
 * tokens through the process instance's context instance. writeXml walks every node of a
 * definition, with its events, actions and leaving transitions, and writes nested elements
 * indented by one tab per level.
 */
package nl.evlavel.cheyenne.engine.support;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zenvaro.util.StringUtil;

import org.apache.commons.lang3.StringEscapeUtils;

import org.hibernate.proxy.HibernateProxy;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.action.Script;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.State;
import org.jbpm.graph.node.TaskNode;

public class JbpmUtil {

	@SuppressWarnings("unchecked")
	public static List<Token> collectAllTokens(ProcessInstance processInstance) {
		List<Token> lTokens = new ArrayList<Token>();
		// lIdx marks the next token to visit, so the list doubles as a work queue and tokens
		// appended inside the loop are visited in turn. For a root with children A and B, where A
		// has child C, the result is root, A, B, C, with siblings in the order the children map
		// yields them.
		int lIdx = 0;

		// Collect tokens
		lTokens.add(processInstance.getRootToken());
		while (lIdx < lTokens.size()) {
			Token lToken = lTokens.get(lIdx);
			lIdx++;
			
			if (lToken.getChildren() != null) {
				// getChildren returns a raw map, so its values are cast to tokens here.
				for (Token lChildToken : (Collection<Token>) lToken.getChildren().values()) {
					lTokens.add(lChildToken);
				}
			}
		}

		return lTokens;
	}

	public static List<Token> collectAllActiveTokens(ProcessInstance processInstance) {

		List<Token> lTokens = collectAllTokens(processInstance);

		// Iterates over a copy because removing from the list being iterated would throw
		// ConcurrentModificationException. Tokens in start, fork, join or end nodes are dropped,
		// and tokens in any other node kind are kept.
		for (Token lToken : new ArrayList<Token>(lTokens)) {

			// Unwrapped first, since a proxy fails every instanceof check below and its token
			// would then always be kept.
			Node lNode = peeloutNode(lToken.getNode());
			
			if (lNode instanceof StartState || lNode instanceof Fork || lNode instanceof Join || lNode instanceof EndState) {
				lTokens.remove(lToken);
			}
		}

		return lTokens;
	}

	public static Node peeloutNode(Node lNode) {
		// A lazily loaded node arrives as a Hibernate proxy; its initializer returns the real
		// implementation object, initializing it if needed.
		if (lNode instanceof HibernateProxy) {
			lNode = (Node) ((HibernateProxy) lNode).getHibernateLazyInitializer().getImplementation();
		}
		return lNode;
	}

	/**
	 * Return the value of a variable, for a list of tokens.
	 * 
	 * If a variable is not found on a token, it is listed with a null value
	 * 
	 * @param processInstance
	 * @param varName
	 * @param tokens
	 * @return map of token to variable value
	 */
	public static Map<Token, Object> collectAllValuesForVariableOnTokens(ProcessInstance processInstance, String varName, List<Token> tokens) {

		// Keyed by token, so a token listed twice in the input yields a single entry.
		Map<Token, Object> lValues  = new HashMap<Token, Object>();
		ContextInstance lContextInstance = processInstance.getContextInstance();
		Object lValue;
		
		for(Token lToken:tokens) {
			lValue = lContextInstance.getVariable(varName,lToken);
			lValues.put(lToken, lValue);
		}
		return lValues;
	}

	/**
	 * 
	 * Set a variable, on the token
	 * 
	 * @param name
	 * @param value
	 * @param token
	 */
	public static void setVariable(String name,String value,Token token) {

		// The variable is created in the scope of the given token rather than at the process root.
		token.getProcessInstance().getContextInstance().createVariable(name, value, token);

	}

	public static String sanatizeName(String name) {
		if (name == null) {
			return null;
		}

		// Removes every newline, tab and double quote. For example, a name with a tab between a
		// and b becomes ab. A null name passes through as null.
		return name.replace("\n", "").replace("\t", "").replace("\"", "");
	}

	public static void writeXml(ProcessDefinition processDefinition, OutputStream outputStream) throws IOException {
		Writer lWriter = null;

		try {
			lWriter = new OutputStreamWriter(outputStream, "UTF-8");
			// lIndent counts the nesting depth. Each opened element increments it and each closed
			// one decrements it, so every line starts with that many tabs.
			int lIndent = 0;

			lWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			lWriter.write("<process-definition xmlns=\"urn:jbpm.org:jpdl-3.2\"");
			if (processDefinition.getName() != null && processDefinition.getName().length() > 0) {
				lWriter.write(" name=\"" + processDefinition.getName() + "\"");
			}
			lWriter.write(">\n");
			lIndent++;

			// Nodes are written in the order the definition's node list gives them.
			for (Node lNode : (List<Node>) processDefinition.getNodes()) {

				lNode = peeloutNode(lNode);

				String lNodeXmlTag = "node";

				// These checks are not exclusive: when a node matches more than one type, the last
				// match sets the tag. A node of no type below is written as a plain node.
				if (lNode instanceof Decision) {
					lNodeXmlTag = "decision";
				}
				if (lNode instanceof TaskNode) {
					lNodeXmlTag = "task-node";
				}
				if (lNode instanceof StartState) {
					lNodeXmlTag = "start-state";
				}
				if (lNode instanceof State) {
					lNodeXmlTag = "state";
				}
				if (lNode instanceof Fork) {
					lNodeXmlTag = "fork";
				}
				if (lNode instanceof Join) {
					lNodeXmlTag = "join";
				}
				if (lNode instanceof EndState) {
					lNodeXmlTag = "end-state";
				}

				lWriter.write(StringUtil.repeat("\t", lIndent) + "<" + lNodeXmlTag);
				if (lNode.getName() != null && lNode.getName().length() > 0) {
					lWriter.write(" name=\"" + lNode.getName() + "\"");
				}
				lWriter.write(">\n");
				lIndent++;

				if (lNode.hasEvents()) {
					for (Event lEvent : (Collection<Event>) lNode.getEvents().values()) {

						lWriter.write(StringUtil.repeat("\t", lIndent) + "<event type=\"" + lEvent.getEventType() + "\"");
						lWriter.write(">\n");
						lIndent++;

						if (lEvent.hasActions()) {
							for (Action lAction : (List<Action>) lEvent.getActions()) {

								String lActionXmlTag = "action";
								Script lScript = null;

								// Script actions get their own tag and an expression body; other
								// actions are written with the class they delegate to.
								if (lAction instanceof Script) {
									lActionXmlTag = "script";
									lScript = (Script) lAction;
								}

								lWriter.write(StringUtil.repeat("\t", lIndent) + "<" + lActionXmlTag);
								// A non-script action with no delegation is written without a
								// class attribute.
								if (lScript == null && lAction.getActionDelegation() != null) {
									lWriter.write(" class=\"" + lAction.getActionDelegation().getClassName() + "\"");
								}

								lWriter.write(">\n");
								lIndent++;

								if (lScript != null) {
									lWriter.write(StringUtil.repeat("\t", lIndent) + "<expression>\n");

									lIndent++;
									// The script expression is XML-escaped, so characters such as
									// < and & stay text inside the element.
									lWriter.write(StringUtil.repeat("\t", lIndent) + StringEscapeUtils.escapeXml10(lScript.getExpression()) + "\n");
									lIndent--;
									lWriter.write(StringUtil.repeat("\t", lIndent) + "</expression>\n");

								}

								lIndent--;
								lWriter.write(StringUtil.repeat("\t", lIndent) + "</" + lActionXmlTag + ">\n");
							}
						}

						lIndent--;
						lWriter.write(StringUtil.repeat("\t", lIndent) + "</event>\n");
					}
				}

				if (!lNode.hasNoLeavingTransitions()) {
					for (Transition lTransition : (List<Transition>) lNode.getLeavingTransitions()) {
						// The target is identified only by the destination node's name.
						lWriter.write(StringUtil.repeat("\t", lIndent) + "<transition to=\"" + lTransition.getTo().getName() + "\"");
						if (lTransition.getName() != null && lTransition.getName().length() > 0) {
							lWriter.write(" name=\"" + lTransition.getName() + "\"");
						}
						lWriter.write(">\n");
						lIndent++;

						if (lTransition.getCondition() != null) {
							// The condition is escaped because it is placed inside a quoted
							// attribute.
							lWriter.write(StringUtil.repeat("\t", lIndent) + "<condition expression=\"" + StringEscapeUtils.escapeXml10(lTransition.getCondition()) + "\"/>\n");
						}

						lIndent--;
						lWriter.write(StringUtil.repeat("\t", lIndent) + "</transition>\n");
					}
				}

				lIndent--;
				lWriter.write(StringUtil.repeat("\t", lIndent) + "</" + lNodeXmlTag + ">\n\n");

			}

			lIndent--;
			lWriter.write("</process-definition>\n");
		}

		finally {
			// Closing the writer also closes the caller's output stream.
			lWriter.close();
		}
	}
}
