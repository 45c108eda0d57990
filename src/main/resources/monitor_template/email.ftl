<html>
<body>
<p>${f.timeInterval?c} ms 内耗时不少于 ${f.slowSqlTime?c} ms 的慢sql超过 ${f.maxSlowSqlCount?c} 条：</p>
<#list sqls as sql>
<p>${sql?html}</p>
</#list>
</body>
</html>
