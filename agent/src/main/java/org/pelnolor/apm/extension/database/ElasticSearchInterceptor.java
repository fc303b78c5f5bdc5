/*
 * Records Elasticsearch search queries and index, get and delete requests as instructions on an
 * ElasticSearch-typed message. The text is built in onException rather than addArgs. That method
 * derives a string from the captured arguments, calls the inherited onException only when a string
 * was found, and then appends the string to the link held by the join point. addArgs is left
 * empty.
 */
package org.pelnolor.apm.extension.database;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(
    matchClasses = {"org.elasticsearch.action.search.SearchRequestBuilder", "org.elasticsearch.client.support.AbstractClient"},
    matchMethods = {"setQuery", "execute"},
    matchParams = {"(org.elasticsearch.index.query.QueryBuilder)","(org.elasticsearch.action.Action,org.elasticsearch.action.ActionRequest,org.elasticsearch.action.ActionListener)"},
    type = ApplicationType.APM
)
public class ElasticSearchInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    public ElasticSearchInterceptor(){
        // All arguments are captured because onException tells the two pointcuts apart by the
        // argument count.
        this.getFlags().withArgs();
    }

    /**
     * 只记录搜索以及新建、删除、获取文档的请求
     */
    @Override
    public void onException(JoinPoint joinPoint) {
        String sql = null;
        // 搜索
        if(joinPoint.getArgs().length == 1){
            // Removes carriage returns, newlines and every space, so { "match" : { "a" : "b c" } }
            // becomes {"match":{"a":"bc"}}; spaces inside values are lost as well.
            sql = joinPoint.getArgs()[0].toString().replace("\r","").replaceAll("\n","").replaceAll(" ", "");
        }// 新建、删除、获取文档
        else if(joinPoint.getArgs().length == 3){
            Object arg1 = joinPoint.getArgs()[1];
            if(arg1 instanceof IndexRequest||arg1 instanceof GetRequest||arg1 instanceof DeleteRequest){
                // Any other request type leaves sql null, so neither the inherited call nor the
                // recording happens.
                sql = arg1.toString();
            }
        }
        // 捕获成功
        if(sql != null){
            super.onException(joinPoint);
            // The link is read only after the inherited call; when it is null, the derived string
            // is dropped.
            Link link = joinPoint.getLink();
            if(link != null) {
                List<String> instructions = new ArrayList<>();
                instructions.add(sql);
                ((HttpClientMessage) link).addSqls(instructions);
            }
        }
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.ElasticSearchMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        // this method don't do anything
    }

}
