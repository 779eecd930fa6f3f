// Stand-in for the host platform's IDataTransform: a step that reshapes the bill rows a balance
// update reads, before they reach the balance table.
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

public interface IDataTransform {
	DataSet doTransform(DataSet src);
}
