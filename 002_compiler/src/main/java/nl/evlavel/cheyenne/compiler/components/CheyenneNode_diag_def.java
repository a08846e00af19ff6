/*
 * Opens and closes the generated dialogSection() method, whose body comes from the node's mixed
 * content printed through print.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_diag_def extends CompilerNode
{
	public void WriteEnd()
	{
		write("}");
	}

  public void WriteStart()
  {
		write("");    
		write("protected void dialogSection()");
		write("{");
		write("	iAuthRoles=getAnnotation(\"role\");");
		write("	if (iAuthRoles != null ){");
		write("		String lRole=getRole();");
		write("		log4j.info(\"Current role: \" + getRole());");
		write("		log4j.info(\"Required roles: \" + iAuthRoles);");
		// When a role annotation exists, a missing or empty current role is rejected before the
		// list is checked.
		write("		if ( lRole==null || lRole.equals(\"\") ) {");
		write("			throw new CheyenneAuthorizationException(\"Unauthorized for this dialogue. No active role found...\");");
		write("		}");
		// Wrapping both sides in commas matches whole entries only: with roles admin,user the role
		// user passes but use fails.
		write("		if ( !(\",\" + iAuthRoles + \",\").contains(\",\" + lRole + \",\")) {");
		write("			throw new CheyenneAuthorizationException(\"Unauthorized for this dialogue\");");
		write("		}");
		write("	}");
		if( iLanguage != null )
		{
			write("		iLanguageIdx = getLanguageIdx(cLanguages);");
		}
  }

  public void _Settings()
  {
  	iCanContainMixedContent=true;
  	iRTFunction = "print";
  }

}
