/*
 * Opens the generated loadSection() method with a role check against the role annotation, and sets
 * iLanguageIdx when a language is configured. WriteEnd closes the method.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_load_def extends CompilerNode
{
	public void WriteEnd()
	{
		write("}");
	}

	public void WriteStart()
	{
		write("");    
		write("protected void loadSection()");
		write("{");
		write("	iAuthRoles=getAnnotation(\"role\");");
		write("	if (iAuthRoles != null ){");
		write("		String lRole=getRole();");
		write("		log4j.info(\"Current role: \" + getRole());");
		write("		log4j.info(\"Required roles: \" + iAuthRoles);");
		// An absent or empty current role fails before the comma-bounded list check that follows.
		write("		if ( lRole==null || lRole.equals(\"\") ) {");
		write("			throw new CheyenneAuthorizationException(\"Unauthorized for this dialogue. No active role found...\");");
		write("		}");
		write("		if ( !(\",\" + iAuthRoles + \",\").contains(\",\" + lRole + \",\")) {");
		write("			throw new CheyenneAuthorizationException(\"Unauthorized for this dialogue\");");
		write("		}");
		write("	}");
		if( iLanguage != null )
		{
			write("		iLanguageIdx = getLanguageIdx(cLanguages);");
		}
	}

}
