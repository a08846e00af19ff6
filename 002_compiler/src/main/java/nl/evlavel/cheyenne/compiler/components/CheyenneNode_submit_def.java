/*
 * Generates the opening of submitSection(), whose body first checks the role annotation. WriteEnd
 * supplies the closing brace, so child output lands in that method's body.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_submit_def extends CompilerNode
{

	@Override
	public void WriteEnd()
	{
		write("}");

	}

	@Override
	public void WriteStart()
	{
		write("");
		write("protected void submitSection()");
		write("{");
		write("\tiAuthRoles=getAnnotation(\"role\");");
		write("\tif (iAuthRoles != null ){");
		write("\t\tString lRole=getRole();");
		write("\t\tlog4j.info(\"Current role: \" + getRole());");
		write("\t\tlog4j.info(\"Required roles: \" + iAuthRoles);");
		write("\t\tif ( lRole==null || lRole.equals(\"\") ) {");
		write("\t\t\tthrow new CheyenneAuthorizationException(\"Unauthorized for this dialogue. No active role found...\");"); 
		write("\t\t}");
		// Commas on both sides make this a whole-entry match: role adm fails against admin,user
		// because ,admin,user, lacks ,adm,. Spaces in the list are not trimmed.
		write("\t\tif ( !(\",\" + iAuthRoles + \",\").contains(\",\" + lRole + \",\")) {");
		write("\t\t\tthrow new CheyenneAuthorizationException(\"Unauthorized for this dialogue\");");
		write("\t\t}");
		write("\t}");
		if (iLanguage != null) write("\t\tiLanguageIdx = getLanguageIdx(cLanguages);");
	}

}
