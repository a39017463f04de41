/*
 * Tree node for an area hierarchy: each node has a name, a level number, child nodes and an
 * optional AreaInfo. findChild looks up a direct child by name. getNamesAtLevel walks the subtree
 * through collectNames to gather every name at one level.
 */
package com.sq.sdk.cloudgame.bean;

import android.text.TextUtils;

import com.sq.api.core.LogUtil;

import java.util.ArrayList;
import java.util.List;


public class AreaNode {
    public String name;
    public int level;
    public AreaInfo info;
    public List<AreaNode> children;

    public AreaNode(String name, int level) {
        this.name = name;
        this.level = level;
        this.children = new ArrayList<>();
    }

    public AreaNode findChild(String child){
        // Scans direct children only and returns the first one whose name matches. It returns null
        // for a null name or when nothing matches.
        if (child == null) return null;
        for (AreaNode areaNode : this.children) {
            if (TextUtils.equals(areaNode.name,child)){
                return areaNode;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return LogUtil.appendValue(new StringBuilder("AreaNode{name='"), name, '\'', ", level=").append(level)
                .append(", childrenCount=").append(children.size()).append('}').toString();
    }

    public List<String> getNamesAtLevel(int level) {
        List<String> names = new ArrayList<>();
        collectNames(this, level, names);
        return names;
    }

    public final void collectNames(AreaNode node, int targetLevel, List<String> names) {
        // Recursion stops at a node whose level matches, so that node's descendants are never
        // visited, while other branches are searched down to their leaves. For example, with a
        // root at level 0 and provinces at level 1, getNamesAtLevel(1) lists the province names in
        // child order.
        if (node.level == targetLevel) {
            names.add(node.name);
        } else {
            for (AreaNode child : node.children) {
                collectNames(child, targetLevel, names);
            }
        }
    }
}
