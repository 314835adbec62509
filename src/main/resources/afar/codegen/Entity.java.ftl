<#if package?has_content>
package ${package};

</#if>
public class ${entity.name} {
<#list entity.properties as p>

	private ${p.type} ${p.name};
</#list>
<#list entity.properties as p>

	public ${p.type} get${p.name?cap_first}() {
		return ${p.name};
	}

	public void set${p.name?cap_first}(${p.type} ${p.name}) {
		this.${p.name} = ${p.name};
	}
</#list>
}
