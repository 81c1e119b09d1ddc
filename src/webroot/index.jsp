<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html>
    <head>
        <meta charset="UTF-8">
        <title>RSSReader</title>
    </head>
    <body>
        ${SVG}
        <ul>
            <c:forEach items="${categories}" var="category">
                <li><c:out value="${category.name}"/>
                    <ul>
                        <c:forEach items="${category.items}" var="item">
                            <li><img src="${item.icon}" width="16" height="16" alt=""> <c:out value="${item.title}"/></li>
                        </c:forEach>
                    </ul>
                </li>
            </c:forEach>
        </ul>
        <script>
            var RSSS = ${RSSS};
            var CATS = ${CATS};
        </script>
    </body>
</html>
