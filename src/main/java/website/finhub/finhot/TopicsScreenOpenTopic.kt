/*
 * Click action that hands vm.open a topic page built from the topic's slug and name.
 */
package website.finhub.finhot

class TopicsScreenOpenTopic(val vm: FinHOTModel, val topic: Topic) : () -> Unit {
    override fun invoke() {
        vm.open(Screen.TopicPage(topic.slug, topic.name))
    }
}
